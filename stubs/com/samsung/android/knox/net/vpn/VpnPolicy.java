// Stand-in for the Knox SDK's VpnPolicy: keeps the VPN profiles made on the stand-in device.
package com.samsung.android.knox.net.vpn;

import com.samsung.android.knox.EnterpriseDeviceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VpnPolicy {
    private static final List<String> TYPES = Arrays.asList("PPTP", "L2TP_IPSEC_PSK", "L2TP_IPSEC_CRT", "IPSEC_XAUTH_PSK");
    private final List<VpnAdminProfile> profiles = new ArrayList<>();
    private final EnterpriseDeviceManager device;

    public VpnPolicy(EnterpriseDeviceManager device) {
        this.device = device;
    }

    /** False for a missing name, server or unknown type, or a name already in use. */
    public synchronized boolean createProfile(VpnAdminProfile profile) {
        device.checkLicense();
        if (profile == null || isEmpty(profile.profileName) || isEmpty(profile.serverName)
                || !TYPES.contains(profile.vpnType)) {
            return false;
        }
        for (VpnAdminProfile p : profiles) {
            if (p.profileName.equals(profile.profileName)) {
                return false;
            }
        }
        return profiles.add(profile);
    }

    synchronized List<VpnAdminProfile> getProfiles() {
        device.checkLicense();
        return new ArrayList<>(profiles);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}

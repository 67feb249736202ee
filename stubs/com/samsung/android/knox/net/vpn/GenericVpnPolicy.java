// Stand-in for the Knox SDK's GenericVpnPolicy: lists the stand-in device's VPN profiles.
package com.samsung.android.knox.net.vpn;

import java.util.List;

public class GenericVpnPolicy {
    private final VpnPolicy vpnPolicy;

    public GenericVpnPolicy(VpnPolicy vpnPolicy) {
        this.vpnPolicy = vpnPolicy;
    }

    public List getAllVpnProfiles() {
        return vpnPolicy.getProfiles();
    }
}

/*
 * Creates Knox-managed VPN profiles through VpnPolicy and lists profiles through GenericVpnPolicy.
 * The constructor obtains deviceManager only when canKnox() succeeds and obtains knoxManager
 * unconditionally. The two create methods use deviceManager, and getVpnProfiles uses knoxManager.
 * Each create method fills a VpnAdminProfile field by field and reports the boolean that
 * createProfile returns.
 */
package app.knox;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;
import com.samsung.android.knox.net.vpn.VpnAdminProfile;
import com.samsung.android.knox.net.vpn.VpnPolicy;

import java.util.List;

public class KnoxVpn extends KnoxBase {

    private EnterpriseDeviceManager deviceManager;
    private EnterpriseKnoxManager knoxManager;

    public KnoxVpn(Context context) {
        super(context);
        try {
            // The & operator evaluates both sides, so canKnox() always runs here. deviceManager is
            // still null at this point, so canKnox alone decides whether it gets set.
            if (deviceManager == null & canKnox())
                deviceManager = EnterpriseDeviceManager.getInstance(this.context);
            // Uses the constructor's context argument, not the application context kept in the
            // field.
            knoxManager = EnterpriseKnoxManager.getInstance(context);
        } catch (Exception ex) {
            logger.logException("shieldx_vpn", "AppMgmt", ex);
        }
    }

    public boolean createL2tpVpn(String profileName, String serverName, String userName, String userPassword, String l2tpSecret, String ipsecPreSharedKey, List dnsServers) {
        // getVpnPolicy is called before the try block, so anything it throws reaches the caller
        // instead of becoming false.
        VpnPolicy vp = deviceManager.getVpnPolicy();
        try {
            VpnAdminProfile profile = new VpnAdminProfile();
            profile.profileName = profileName;
            profile.serverName = serverName;
            profile.vpnType = "L2TP_IPSEC_PSK";
            profile.userName = userName;
            profile.userPassword = userPassword;
            // A null optional argument leaves that profile field untouched rather than writing
            // null into it.
            if (l2tpSecret != null) {
                profile.l2tpSecret = l2tpSecret;
            }
            if (ipsecPreSharedKey != null) {
                profile.ipsecPreSharedKey = ipsecPreSharedKey;
            }
            if (dnsServers != null) {
                profile.dnsServers = dnsServers;
            }
            // False from createProfile is logged at debug level only. Any exception inside the try
            // is logged and also returns false.
            if (vp.createProfile(profile)) {
                return true;
            } else {
                logger.logDebug("VPNPolicy", "FAILED - L2TP/IPsec PSK profile not created.");
                return false;
            }

        } catch (Exception ex) {
            logger.logException("shieldx_vpn", "addL2TPVpn", ex);
            return false;
        }
    }

    /**
     * Same flow as createL2tpVpn, but PPTP encryption is always switched on and only
     * SecurityException is caught, so other runtime exceptions propagate.
     */
    public boolean createPptpVpn(String profileName, String serverName, String userName, String userPassword, List dnsServers) {
        VpnPolicy vp = deviceManager.getVpnPolicy();
        try {
            VpnAdminProfile profile = new VpnAdminProfile();
            profile.profileName = profileName;
            profile.serverName = serverName;
            profile.vpnType = "PPTP";
            profile.userName = userName;
            profile.userPassword = userPassword;
            profile.enablePPTPEncryption = true;
            if (dnsServers != null) {
                profile.dnsServers = dnsServers;
            }

            if (vp.createProfile(profile)) {
                return true;
            } else {
                logger.logDebug("VPNPolicy", "FAILED - PPTP Profile not created.");
                return false;
            }

        } catch (SecurityException ex) {
            logger.logException("shieldx_vpn", "addPPTPVpn", ex);
            return false;
        }
    }

    public List getVpnProfiles() {
        try {
            // Reads profiles for the package name "com.android.settings" with 0 as the second
            // argument. Returns null on a SecurityException, so callers must null-check the
            // result.
            GenericVpnPolicy gvp = knoxManager.getGenericVpnPolicy("com.android.settings", 0);
            return gvp.getAllVpnProfiles();
        } catch (SecurityException ex) {
            logger.logException("shieldx_vpn", "SecurityException: ", ex);
        }
        return null;
    }

}

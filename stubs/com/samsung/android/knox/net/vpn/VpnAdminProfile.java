// Stand-in for the Knox SDK's VpnAdminProfile: the settings of one VPN profile.
package com.samsung.android.knox.net.vpn;

import java.util.List;

public class VpnAdminProfile {
    public String profileName;
    public String serverName;
    public String vpnType;
    public String userName;
    public String userPassword;
    public String l2tpSecret;
    public String ipsecPreSharedKey;
    public List dnsServers;
    public boolean enablePPTPEncryption;
}

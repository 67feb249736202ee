// Stand-in for the Knox SDK's EnterpriseKnoxManager: gives the generic VPN view of the stand-in
// device's VPN profiles (those made through VpnPolicy).
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.net.vpn.GenericVpnPolicy;

public class EnterpriseKnoxManager {
    private final Context context;

    private EnterpriseKnoxManager(Context context) {
        this.context = context;
    }

    public static EnterpriseKnoxManager getInstance(Context context) {
        return new EnterpriseKnoxManager(context);
    }

    public GenericVpnPolicy getGenericVpnPolicy(String vendorPackage, int userId) {
        return new GenericVpnPolicy(EnterpriseDeviceManager.getInstance(context).getVpnPolicy());
    }
}

// Stand-in for the Knox SDK's WifiPolicy: keeps whether the user may switch Wi-Fi on or off.
package com.samsung.android.knox.net.wifi;

import com.samsung.android.knox.EnterpriseDeviceManager;

public class WifiPolicy {
    private volatile boolean stateChangeAllowed = true;
    private final EnterpriseDeviceManager device;

    public WifiPolicy(EnterpriseDeviceManager device) {
        this.device = device;
    }

    public boolean setWifiStateChangeAllowed(boolean allow) {
        device.checkLicense();
        stateChangeAllowed = allow;
        return true;
    }
}

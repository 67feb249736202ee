// Stand-in for the Knox SDK's WifiPolicy: keeps whether the user may switch Wi-Fi on or off.
package com.samsung.android.knox.net.wifi;

public class WifiPolicy {
    private volatile boolean stateChangeAllowed = true;

    public boolean setWifiStateChangeAllowed(boolean allow) {
        stateChangeAllowed = allow;
        return true;
    }
}

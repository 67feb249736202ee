// Stand-in for the Knox SDK's BootBanner: keeps the stand-in device's reboot banner setting.
package com.samsung.android.knox.lockscreen;

public class BootBanner {
    private boolean enabled;
    private String text;

    public synchronized boolean enableRebootBanner(boolean enable) {
        return enableRebootBanner(enable, null);
    }

    public synchronized boolean enableRebootBanner(boolean enable, String bannerText) {
        enabled = enable;
        text = bannerText;
        return true;
    }
}

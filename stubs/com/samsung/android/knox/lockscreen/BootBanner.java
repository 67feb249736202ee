// Stand-in for the Knox SDK's BootBanner: keeps the stand-in device's reboot banner setting.
package com.samsung.android.knox.lockscreen;

import com.samsung.android.knox.EnterpriseDeviceManager;

/**
 * Only stores the setting; no banner is shown at reboot, unlike Knox.
 */
public class BootBanner {
    private boolean enabled;
    private String text;
    private final EnterpriseDeviceManager device;

    public BootBanner(EnterpriseDeviceManager device) {
        this.device = device;
    }

    public synchronized boolean enableRebootBanner(boolean enable) {
        return enableRebootBanner(enable, null);
    }

    public synchronized boolean enableRebootBanner(boolean enable, String bannerText) {
        device.checkLicense();
        enabled = enable;
        text = bannerText;
        return true;
    }
}

// Stand-in for the Knox SDK's PasswordPolicy: reboot() restarts the device through Android's
// PowerManager.
package com.samsung.android.knox.security;

import android.content.Context;
import android.os.PowerManager;

import com.samsung.android.knox.EnterpriseDeviceManager;

public class PasswordPolicy {
    private final Context context;
    private final EnterpriseDeviceManager device;

    public PasswordPolicy(Context context, EnterpriseDeviceManager device) {
        this.context = context;
        this.device = device;
    }

    public void reboot(String reason) {
        device.checkLicense();
        ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot(reason);
    }
}

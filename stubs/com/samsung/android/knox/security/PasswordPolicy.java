// Stand-in for the Knox SDK's PasswordPolicy: reboot() restarts the device through Android's
// PowerManager.
package com.samsung.android.knox.security;

import android.content.Context;
import android.os.PowerManager;

public class PasswordPolicy {
    private final Context context;

    public PasswordPolicy(Context context) {
        this.context = context;
    }

    public void reboot(String reason) {
        ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot(reason);
    }
}

// Stand-in for the Knox SDK's BasePasswordPolicy: passes the reset-password token calls on to
// Android's DevicePolicyManager.
package com.samsung.android.knox.security;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;

public class BasePasswordPolicy {
    private final DevicePolicyManager dpm;
    private final EnterpriseDeviceManager device;

    public BasePasswordPolicy(Context context, EnterpriseDeviceManager device) {
        this.device = device;
        dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public boolean setResetPasswordToken(ComponentName admin, byte[] token) {
        device.checkLicense();
        return dpm.setResetPasswordToken(admin, token);
    }

    public boolean resetPasswordWithToken(ComponentName admin, String password, byte[] token, int flags) {
        device.checkLicense();
        return dpm.resetPasswordWithToken(admin, password, token, flags);
    }
}

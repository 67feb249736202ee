// Stand-in for the Knox SDK's DeviceSecurityPolicy: puts text on Android's clipboard.
package com.samsung.android.knox.security;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;

public class DeviceSecurityPolicy {
    private final Context context;
    private final EnterpriseDeviceManager device;

    public DeviceSecurityPolicy(Context context, EnterpriseDeviceManager device) {
        this.context = context;
        this.device = device;
    }

    public boolean addClipboardTextData(String text) {
        device.checkLicense();
        if (text == null) {
            return false;
        }
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("knox", text));
        return true;
    }
}

// Stand-in for the Knox SDK's DeviceSecurityPolicy: puts text on Android's clipboard.
package com.samsung.android.knox.security;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class DeviceSecurityPolicy {
    private final Context context;

    public DeviceSecurityPolicy(Context context) {
        this.context = context;
    }

    public boolean addClipboardTextData(String text) {
        if (text == null) {
            return false;
        }
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("knox", text));
        return true;
    }
}

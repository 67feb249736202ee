/*
 * Answers a numbered question about this device as a string; any number other than 1, 2 or 8 gives
 * an empty string rather than an error.
 */
package org.ralrabex.shield.utils;

import android.content.Context;
import android.os.Build;

/**
 * Facts about this device by number: 1 the device id, 2 the model, 8 the extended details.
 */
public class DeviceInfo {
    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public String getDeviceInfo(int which) {
        switch (which) {
            case 1:
                // A new AppPrefs is built on each call, so the id is read from storage at call
                // time.
                return new AppPrefs(context).getDeviceId();
            case 2:
                return Build.MODEL;
            case 8:
                // Pairs are joined with "|" in this fixed order, e.g.
                // manufacturer=M|model=X|device=D|android=R|sdk=N|build=B.
                return "manufacturer=" + Build.MANUFACTURER + "|model=" + Build.MODEL + "|device=" + Build.DEVICE
                        + "|android=" + Build.VERSION.RELEASE + "|sdk=" + Build.VERSION.SDK_INT
                        + "|build=" + Build.DISPLAY;
            default:
                return "";
        }
    }
}

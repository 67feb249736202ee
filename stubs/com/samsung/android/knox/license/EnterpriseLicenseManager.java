// Stand-in for the Knox SDK's EnterpriseLicenseManager (the older licence key). Samsung's licence
// server cannot be had, so every activation is refused: the app gets the KNOX_LICENSE_STATUS
// broadcast with a failure code, whatever the key.
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class EnterpriseLicenseManager {
    static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
    /** 201: invalid licence; no key is valid on the stand-in device. */
    static final int ERROR_INVALID_LICENSE = 201;
    /** Result type of an activation (801 would be a validation). */
    static final int RESULT_TYPE_ACTIVATION = 800;

    private final Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager(context);
    }

    public void activateLicense(String key) {
        refuse(context);
    }

    static void refuse(Context context) {
        Log.w("KnoxLicense", "No licence server: activation refused");
        Intent status = new Intent(ACTION_LICENSE_STATUS).setPackage(context.getPackageName());
        status.putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", ERROR_INVALID_LICENSE);
        status.putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", RESULT_TYPE_ACTIVATION);
        status.putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS", "fail");
        context.sendBroadcast(status);
    }
}

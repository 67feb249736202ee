// Stand-in for the Knox SDK's KnoxEnterpriseLicenseManager. Like EnterpriseLicenseManager it
// always refuses: Samsung's licence server cannot be had.
package com.samsung.android.knox.license;

import android.content.Context;

public class KnoxEnterpriseLicenseManager {
    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return new KnoxEnterpriseLicenseManager(context);
    }

    public void activateLicense(String key) {
        EnterpriseLicenseManager.refuse(context);
    }
}

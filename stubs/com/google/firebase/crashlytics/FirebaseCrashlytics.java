// Stand-in for Firebase Crashlytics: what the app reports goes to Logcat (tag "Crashlytics").
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Reports only go to Logcat, prefixed with the user ID; nothing reaches Crashlytics servers.
 */
public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private volatile String userId;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void log(String message) {
        Log.i(TAG, "[" + userId + "] " + message);
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "[" + userId + "] non-fatal", throwable);
    }
}

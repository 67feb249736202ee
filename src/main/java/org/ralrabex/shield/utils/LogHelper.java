/*
 * Static helpers that send each message to the Crashlytics breadcrumb log as a level prefix, the
 * tag and the message, for example "ERROR: Net timeout". isDebugBuild returns false, so the branch
 * that also copies to logcat is never taken, and both branches of each level method write the same
 * Crashlytics line. logException records the exception as a non-fatal report and then sends its
 * text through logError.
 */
package org.ralrabex.shield.utils;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class LogHelper {

    /**
     * Whether messages are also written to logcat; always off.
     */
    private static boolean isDebugBuild() {
        return false;
    }

    // --- Standard Log methods ---
    public static void logDebug(String tag, String message) {
        // Both branches write the identical Crashlytics line; the first one only adds the logcat
        // copy.
        if (isDebugBuild()) {
            FirebaseCrashlytics.getInstance().log("DEBUG: " + tag + " " + message);
            Log.d(tag, message);
        } else {
            FirebaseCrashlytics.getInstance().log("DEBUG: " + tag + " " + message);
        }
    }

    public static void logError(String tag, String message) {
        if (isDebugBuild()) {
            FirebaseCrashlytics.getInstance().log("ERROR: " + tag + " " + message);
            Log.e(tag, message);
        } else {
            FirebaseCrashlytics.getInstance().log("ERROR: " + tag + " " + message);
        }
    }

    public static void logInfo(String tag, String message) {
        if (isDebugBuild()) {
            FirebaseCrashlytics.getInstance().log("INFO: " + tag + " " + message);
            Log.i(tag, message);
        } else {
            FirebaseCrashlytics.getInstance().log("INFO: " + tag + " " + message);
        }
    }

    public static void logWarn(String tag, String message) {
        if (isDebugBuild()) {
            FirebaseCrashlytics.getInstance().log("WARN: " + tag + " " + message);
            Log.w(tag, message);
        } else {
            FirebaseCrashlytics.getInstance().log("WARN: " + tag + " " + message);
        }
    }

    /**
     * The type argument becomes the logError tag and tag becomes the message prefix, so
     * logException("Net", "load", e) writes "ERROR: Net load: " followed by e.toString().
     */
    public static void logException(String type, String tag, Exception e) {
        // A null exception is ignored entirely: nothing is recorded and nothing is logged.
        if (e != null) {
            // recordException stores the exception with its stack trace as a non-fatal report,
            // apart from the text breadcrumb written next.
            FirebaseCrashlytics.getInstance().recordException(e);
            LogHelper.logError(type, tag + ": " + e);
        }
    }
}

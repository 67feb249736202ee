/*
 * Instance logger that sends each message to up to three sinks: a Crashlytics breadcrumb, logcat,
 * and a Base64-encoded file in the app's external cache directory. AppPrefs is read on every call
 * and drives the routing: logcat output happens only when the stored username passes
 * isTrustedUser, and file output only when isLogToFile is set, though logState writes to the file
 * regardless. The constructor tags Analytics and Crashlytics with the stored username, and
 * logEvent and logContentSelection forward Analytics events. All file output goes through
 * writeToFile, which appends one encoded entry per call.
 */
package org.ralrabex.shield.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * A logging utility class. Sends logs to FireBase (Crash/Analytics) and to local files for debugging.
 */
public class ShieldLogger {
    /**
     * Crashlytics singleton shared by the level methods and setUserIdentifier.
     */
    private final FirebaseCrashlytics crashlytics;
    /**
     * Single log file for every entry this logger writes, built once in the constructor.
     */
    private final File logFile;
    private final FirebaseAnalytics analytics;
    /**
     * Read on each log call, so a change to the username or to the file-logging flag takes effect
     * on the next message without a new logger.
     */
    private final AppPrefs settings;

    /**
     * Constructor. Initializes Firebase and file logging for the given context.
     */
    public ShieldLogger(Context context) {
        settings = new AppPrefs(context);
        crashlytics = FirebaseCrashlytics.getInstance();
        analytics = FirebaseAnalytics.getInstance(context);
        // Needs settings, crashlytics and analytics already assigned, so it must stay after the
        // three lines above.
        setUserIdentifier();
        // File joins the leading-slash child onto the cache directory, giving a file named
        // LogFile.txt inside that directory.
        logFile = new File(context.getApplicationContext().getExternalCacheDir(), "/LogFile.txt");
    }

    /**
     * Worked out again on every call from the stored username, not cached.
     */
    private boolean isDebugEnabled() {
        return settings.isTrustedUser(settings.getUsername());
    }

    // --- Standard Log Levels (with conditional logging) ---

    public void logDebug(String tag, String message) {
        // The debug branch uses a different Crashlytics layout, e.g. "DEBUG:  : Net : msg", than
        // the plain "DEBUG: Net msg" of the else branch.
        if (isDebugEnabled()) {
            crashlytics.log("DEBUG:  : " + tag + " : " + message);
            Log.d(tag, message);
        } else {
            crashlytics.log("DEBUG: " + tag + " " + message);
        }
        // File lines use logcat-style prefixes: D/ here, and E/, EN/, I/ and W/ in the sibling
        // methods.
        if (settings.isLogToFile()) {
            writeToFile(logFile, "D/" + tag + " : " + message);
        }
    }

    public void logError(String tag, String message) {
        if (isDebugEnabled()) {
            crashlytics.log("ERROR:  : " + tag + " : " + message);
            Log.e(tag, message);
        } else {
            crashlytics.log("ERROR: " + tag + " " + message);
        }
        if (settings.isLogToFile()) {
            writeToFile(logFile, "E/" + tag + " : " + message);
        }
    }

    /**
     * Unlike logError, this never writes to Crashlytics; output goes only to logcat for a trusted
     * user and to the file under the EN/ prefix.
     */
    public void logErrorSilently(String tag, String message) {
        if (isDebugEnabled()) {
            Log.e(tag, message);
        }
        if (settings.isLogToFile()) {
            writeToFile(logFile, "EN/" + tag + " : " + message);
        }
    }

    public void logInfo(String tag, String message) {
        if (isDebugEnabled()) {
            crashlytics.log("INFO:  : " + tag + " : " + message);
            Log.i(tag, message);
        } else {
            crashlytics.log("INFO: " + tag + " " + message);
        }
        if (settings.isLogToFile()) {
            writeToFile(logFile, "I/" + tag + " : " + message);
        }
    }

    public void logWarning(String tag, String message) {
        if (isDebugEnabled()) {
            crashlytics.log("WARN:  : " + tag + " : " + message);
            Log.w(tag, message);
        } else {
            crashlytics.log("WARN: " + tag + " " + message);
        }
        if (settings.isLogToFile()) {
            writeToFile(logFile, "W/" + tag + " : " + message);
        }
    }

    /**
     * ************************LOCAL FILE LOGGING (One logical grouping) ***********************************
     */

    /**
     * Clears the local log file.
     */
    public boolean clearLogFile() {
        // Returns true when there is nothing to delete, so false means an existing file could not
        // be removed.
        if (logFile.exists()) {
            return logFile.delete();
        }
        return true;
    }

    //ANALYTICS
    public void logEvent(String contentType, Bundle bundle) {
        analytics.logEvent(contentType, bundle);
    }

    /**
     * The Crashlytics line is written whatever the debug state, and the logcat copy always uses
     * the error level, whatever type says.
     */
    public void logDetailed(String type, String tag, String message) {
        if (isDebugEnabled()) {
            Log.e(type, tag + ": " + message);
        }
        crashlytics.log(type + " " + tag + ": " + message);
        // Every detailed log also replaces the stored last-error text.
        settings.setLastError(message);
        if (settings.isLogToFile()) {
            writeToFile(logFile, type + " : " + tag + " : " + message);
        }
    }

    /**
     * Maps the three values onto the standard SELECT_CONTENT parameters: item id, item name and
     * content type.
     */
    public void logContentSelection(String id, String title, String category) {
        Bundle contentSelectionBundle = new Bundle();
        contentSelectionBundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        contentSelectionBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, title);
        contentSelectionBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, category);
        logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, contentSelectionBundle);
    }

    /**
     * Snapshot of the admin, Knox/ELM and shield flags, written to the file even when file logging
     * is off and never sent to Crashlytics.
     */
    public void logState() {
        String error = "Admin: " + settings.isAdmin() +
                "\nKnox: " + settings.isKnoxValid() + " : " + settings.isElm() +
                "\nShield: " + settings.isShieldStatus() + " New Shield: " + settings.isNewShield();

        writeToFile(logFile, error);
    }

    /**
     * A null exception skips Crashlytics and logError, but with file logging on it still writes a
     * line ending in "null"; a non-null one with file logging on gives two file lines, the E/ line
     * from logError and this one.
     */
    public void logException(String type, String tag, Exception e) {
        if (e != null) {
                FirebaseCrashlytics.getInstance().recordException(e);
                logError(type, tag + ": " + e);
        }
        if (settings.isLogToFile()) {
            writeToFile(logFile, type + " : " + tag + " : " + e);
        }
    }

    /**
     * ******************** FIREBASE/CRASHLYTICS LOGGING ***********************************
     */

    public void setUserIdentifier() {
        // Both services get the same id; it is set only here and in the constructor, so a later
        // change of username shows up only after this runs again.
        analytics.setUserId(settings.getUsername());
        crashlytics.setUserId(settings.getUsername());
    }

    /**
     * IO failures go to LogHelper, which writes no file, so a failed write does not start another
     * file write through this logger's level methods.
     */
    public void writeToFile(File fileName, String content) {
        try {
            // Flag 0 is Base64.DEFAULT, which wraps at 76 characters and ends with a newline; the
            // trim below removes that final newline, so a short entry such as "I/Net : ok" becomes
            // one encoded line.
            String data = Base64.encodeToString(content.getBytes(), 0);
            FileWriter writer;
            // Opened in append mode so earlier entries are kept.
            if (fileName.exists()) {
                writer = new FileWriter(fileName, true);
            } else {
                File f = fileName.getParentFile();
                // The file is created up front only when its parent directory was missing too;
                // otherwise the FileWriter below creates it.
                if ((f != null) && (!f.exists())) {
                    //noinspection ResultOfMethodCallIgnored
                    f.mkdirs();
                    if (!fileName.createNewFile()) {
                        logError("shieldx_sLog", "Can't create Dir");
                    }
                }
                // Overwrite mode is used here because the file did not exist when checked.
                writer = new FileWriter(fileName);
            }

            // Each entry is written Base64-encoded, followed by a blank line. The writer is closed
            // even when a write fails.
            try (writer) {
                writer.write(data.trim());
                writer.write("\n\n");
                writer.flush();
            }
        } catch (IOException e) {
            LogHelper.logWarn("shieldx_sLog", "writeToFile2: " + e);
        }
    }
}

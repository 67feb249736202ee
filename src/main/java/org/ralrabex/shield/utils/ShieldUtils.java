/*
 * Device helper bound to one Context that brings together Knox license handling, device-admin
 * activation, root and tamper checks, package queries, and small formatting, JSON and keyboard
 * helpers. Most state lives in AppPrefs: the Knox-valid, ELM, Samsung and buggy-device flags are
 * read and written here, so isSamsungKnoxDevice, resetState, resetAndActivate and activateKnox all
 * depend on the same stored values. activateKnox is the main Knox path: it stops when Knox is
 * already marked valid, checks the Knox API level through checkApiLevel, then calls the license
 * helpers or posts an error dialog to the main thread. The DevicePolicyManager and admin component
 * fields are created lazily and shared by activateAdmin and deactivateAdmin.
 */
package org.ralrabex.shield.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Xml;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import java.util.Arrays;
import java.util.Objects;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ralrabex.shield.R;
import org.ralrabex.shield.receivers.AdminReceiver;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class ShieldUtils {
    private static final String TAG = "shieldx_Utils";
    /**
     * Two-digit day, abbreviated month name and four-digit year joined by hyphens; getCurrentDate
     * formats it with Locale.US so the month name is always English.
     */
    private static final String DATE_FORMAT = "dd-MMM-yyyy";

    private final Context context;
    /**
     * Each instance builds its own logger and prefs wrapper from the same context.
     */
    private final ShieldLogger logger;
    private final AppPrefs settings;
    /**
     * Null until activateAdmin or deactivateAdmin first needs it; isAdminEnabled fetches its own
     * manager and leaves this field alone.
     */
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;

    public ShieldUtils(Context context) {
        this.context = context;
        this.logger = new ShieldLogger(context);
        this.settings = new AppPrefs(context);
    }

    /**
     * ******************************ERROR CHECKS **************************************************
     */

    /**
     * Shows an error dialog when both API level checks fail.
     */
    private void showApiError() {
        // Runs on the main looper, posted with a delay from activateKnox; any failure while
        // building or showing the dialog is logged and not thrown.
        try {
            logger.logDebug(TAG, "Both API Level Checks failed");

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The message is filled with the device's Knox API level and the required level 15 as
            // format arguments.
            String message = context.getResources().getString(R.string.msg_unsupported_api_version, EnterpriseDeviceManager.getAPILevel(), 15);

            // On a device flagged buggy, the API-level text is replaced by a Knox kit error
            // message.
            if (settings.isBuggyDevice()) {
                logger.logDebug(TAG, "And we are buggy");
                message = context.getResources().getString(R.string.err_msg_samsung_kit_error);
            }

            // The dialog cannot be cancelled by back or an outside tap, and the empty OK handler
            // means the button only dismisses it.
            builder.setTitle(R.string.err_title_error)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(context.getString(R.string.msg_ok), (dialog, which) -> {
                    })
                    .show();
        } catch (Exception e) {
            logger.logException(TAG, "ShowError", e);
        }
    }


    /**
     * ******************************KNOX ACTIVATION **************************************************
     */

    /**
     * Activates the backwards key for older Knox versions.
     */
    private void activateBackwardsKey() {
        // Uses the older EnterpriseLicenseManager; the key passed is a constant prefix followed by
        // the user's Knox value from UserData.
        UserData userData = new UserData(context, settings);

        EnterpriseLicenseManager enterpriseLicenseManager = EnterpriseLicenseManager.getInstance(context);

        try {
            enterpriseLicenseManager.activateLicense("KNOX_BACKWARDS_KEY_PLACEHOLDER" + userData.getKnox());
            logger.logInfo(TAG,  context.getResources().getString(R.string.toast_elm_license_key_activation));
        } catch (Exception e) {
            // Failures are only logged, and activateKnox still returns true after calling this.
            logger.logError(TAG, "BackwardsKey:" + e);
        }
    }

    /**
     * Activates the Knox license.
     */
    private void activateKnoxLicense()
    {
        try {
            // Activation goes through KnoxEnterpriseLicenseManager with UserData.getKnoxNew(); the
            // info line only reports that activation was requested, and exceptions are recorded
            // and swallowed.
            UserData userData = new UserData(context, settings);
            KnoxEnterpriseLicenseManager mEnterpriseLicenseManager = KnoxEnterpriseLicenseManager.getInstance(context);
            mEnterpriseLicenseManager.activateLicense(userData.getKnoxNew());
            logger.logInfo(TAG,  context.getResources().getString(R.string.toast_elm_license_key_activation));
        }
        catch(Exception e){
            logger.logException(TAG, "activateLicence", e);
        }
    }

    /**
     * Checks if the device meets the required API level to enable Knox features.
     */
    private boolean checkApiLevel(int required) {
        // Returns true only for a username other than "test" (any case) whose Knox API level is at
        // least the required value; the test user, a null username and any exception from the Knox
        // SDK all give false.
        try {
            if (!settings.getUsername().equalsIgnoreCase("test")) {
                logger.logDebug(TAG, "We are not Test user");
                    logger.logDebug(TAG, "We are not buggy");
                    int apiLevel = EnterpriseDeviceManager.getAPILevel();
                    if (apiLevel >= required) {
                        logger.logDebug(TAG, "Passed API check:" + apiLevel + ">" + required);
                        return true;
                    }
            } else {
                logger.logDebug(TAG, "We are Test user, exit false");
            }
        } catch (Exception e) {
            logger.logErrorSilently(TAG, "CheckApiLevel: " + e);
        }
        return false;
    }

    /**
     * ******************************SIGNATURE METHODS **************************************************
     */

    /**
     * Checks if the app's signature matches the expected signature.
     */
    public static boolean checkAppSignature(Context context, String expectedSignature) {
        try {
            String appSignature = getAppSignature(context);
            if (expectedSignature.equals(appSignature)) {
                return true;
            }
        } catch (Exception e) {
            LogHelper.logWarn(TAG, "checkAppSignature: " + e);
        }
        return false;
    }

    /**
     * ******************************su (ROOT) TESTS **************************************************
     */

    /**
     * Checks if the device is using test-keys.
     */
    private static boolean isTestKeysBuild() {
        // Build.TAGS contains "test-keys" on builds not signed with release keys; a null TAGS
        // value counts as not a test build.
        final String tags = android.os.Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    /**
     * Checks for the existence of common 'su' binary files.
     */
    private static boolean hasSuFiles() {
        // Any single existing path is enough; the list includes a Superuser apk as well as su
        // binaries.
        final String[] locations = {
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su",
                "/su/bin/su"
        };

        for (String location : locations) {
            if (new File(location).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the 'su' command can be executed.
     */
    private static boolean hasSuCommand() {
        Process process = null;
        try {
            // Runs which su; any output line means su was found on the PATH, and if the which
            // binary is missing, exec throws and the method returns false.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return in.readLine() != null;
        } catch (Throwable t) {
            // ignore
        } finally {
            if (process != null) {
                // destroy in finally ends the child process whether or not a line was read.
                process.destroy();
            }
        }
        return false;
    }

    /**
     * ******************************KNOX DEACTIVATION **************************************************
     */

    /**
     * Deactivates the Knox license by updating settings.
     */
    private void deactivateKnox() {
        try {
              // Only clears the stored ELM flag; no call is made to the Knox license manager.
              settings.setElm(false);
              logger.logInfo(TAG, context.getResources().getString(R.string.toast_elm_license_key_deactivation));
        } catch (Exception e) {
            logger.logException(TAG, "deactivateLicense", e);
        }
    }

    /**
     * ******************************APP RELATED METHODS **************************************************
     */

    /**
     * Retrieves the signature of the current application.
     */
    public static String getAppSignature(Context context) {
        try {
            // Only the first signature is hashed; an empty array falls through to the empty-string
            // result.
            Signature[] sigs = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures;
            if (sigs.length > 0) {
                Signature signature = sigs[0];
                // The "SHA" algorithm name gives SHA-1, a 20-byte digest that NO_WRAP Base64 turns
                // into a 28-character string.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            }
        } catch (Exception e) {
            LogHelper.logWarn(TAG, "checkAppSignature: " + e);
        }
        // Empty string on any failure or when the package reports no signatures.
        return "";
    }

    /**
     * Retrieves a system property by running getprop.
     */
    public String getSystemProperty(String propName, String defaultValue) {

        // defaultValue is returned only when exec throws IOException; once the process starts, the
        // first output line replaces it, and readLine gives null when there is no output.
        String line = defaultValue;
        BufferedReader input;
        try {
            // propName is appended to the command string, which exec splits on whitespace into the
            // program and its arguments.
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            line = input.readLine();

            p.destroy();
        } catch (IOException ignored) {
            // Caller should already correctly handle defaultValue
        }
        return line;
    }

    /**
     * Hides the keyboard for a given activity.
     */
    public void hideKeyboardForActivity(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // Falls back to a newly created View when nothing has focus, so getWindowToken is never
        // called on null.
        if (view == null) {
            view = new View(activity);
        }
        // requireNonNull turns a missing input method service into a NullPointerException for the
        // caller.
        Objects.requireNonNull(imm).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Hides the keyboard for a given view.
     */
    public void hideKeyboardForView(Context context, View view) {
        // hide keyboard
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        Objects.requireNonNull(imm).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows the keyboard for a given view.
     */
    public void showKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not directly asked for by the user, so the system may
        // decline to show the keyboard.
        Objects.requireNonNull(imm).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Retrieves information about all installed applications.
     */
    public String[] getInstalledAppInfo() {
        // Returns a flat array of label/package pairs: for 3 apps there are 6 entries, labels at
        // indexes 0, 2, 4 and package names at 1, 3, 5. It stays null if the package query throws
        // before the array is allocated.
        String[] installedApps = null;
        try {
            PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(0);
            installedApps = new String[packages.size() * 2];
            int i = 0;

            for (ApplicationInfo packageInfo : packages) {
                // A ClassCastException here is caught below and returns the array filled only up
                // to the previous app.
                installedApps[i] = (String) pm.getApplicationLabel(packageInfo);
                installedApps[i + 1] = packageInfo.packageName;
                i += 2;
            }

        } catch (Exception e) {
            LogHelper.logException(TAG, "installedApps", e);
        }
        return installedApps;
    }

    /**
     * Gets the installer name based on the package name.
     */
    public String getInstallerName(String installerPackageName) {
        // Known installer package names map to localized labels, any other non-null name is
        // returned as given, and null gives the unknown label.
        try {
            if (installerPackageName != null) {
                // Lowercased so the match ignores case; the default branch still returns the
                // caller's original spelling.
                switch (installerPackageName.toLowerCase()) {
                    case "com.google.android.packageinstaller":
                        return context.getString(R.string.app_install_gpi);
                    case "com.logiagroup.logiadeck":
                        return context.getString(R.string.app_install_logia);
                    case "com.android.vending":
                        return context.getString(R.string.app_install_play);
                    case "com.sec.android.easymover":
                        return context.getString(R.string.app_install_samsung_mobile_switch);
                    case "com.sec.android.app.samsungapps":
                        return context.getString(R.string.app_install_samsung_galaxy_store);
                    default:
                        return installerPackageName;
                }
            }
        } catch (Exception e) {
            logger.logDebug(TAG, "installedFrom: " + e);
        }
        return context.getString(R.string.app_install_unknown);
    }

    /**
     * Checks if the app is enabled as a device administrator.
     */
    public boolean isAdminEnabled(Context context, Activity activity) {
        // Fetches a fresh DevicePolicyManager from the activity on each call and does not use or
        // fill the cached fields.
        DevicePolicyManager dpm = getDevicePolicyManager(activity);
        ComponentName adminReceiver = new ComponentName(context,
                AdminReceiver.class);
        return dpm.isAdminActive(adminReceiver);
    }

    /**
     * ******************************MAIN DEVICE CHECKS **************************************************
     */

    /**
     * Checks if the device is rooted.
     */
    public boolean isDeviceRooted() {
        // Evaluated left to right and stops at the first hit, so the process in hasSuCommand
        // starts only when both the tag and file checks fail.
        return isTestKeysBuild() || hasSuFiles() || hasSuCommand();
    }

    /**
     * Checks if the device is licensed with ELM.
     */
    public boolean isElmLicensed() {
        return (settings.readBoolean("ELM"));
    }

    /**
     * Checks if the warranty bit is set (indicating potential tampering).
     */
    public boolean isWarrantyBitSet() {
        // Each lookup passes the other property's name as its default, so a failed exec yields a
        // property name, which never equals "1"; the bit counts as set when either property reads
        // "1".
        boolean test = getSystemProperty("ro.boot.warranty_bit", "ro.warranty_bit").equals("1");
        test |= getSystemProperty("ro.warranty_bit", "ro.boot.warranty_bit").equals("1");
        return test;
    }

    /**
     * Checks if the device uses a legacy API.
     */
    boolean isLegacyDevice()
    {
        return false;
    }

    /**
     * Checks if the device is a Samsung device and supports Knox.
     */
    public boolean isSamsungKnoxDevice() {

        // Check for Note 7 first
        if (android.os.Build.MODEL.toLowerCase().contains("sm-n930")) {
            // Excluded before the manufacturer check and without touching the Samsung flag, so the
            // stored flag keeps whatever value it had.
            logger.logDebug(TAG, "we are a Note7");
            return false;
        }

        // Check for Samsung manufacturer
        if (!android.os.Build.MANUFACTURER.toLowerCase().contains("samsung")) {
            logger.logDebug(TAG, "Didn't find Samsung in the Build");
            settings.setSamsung(false);
            return false;
        }

        // When the device is already flagged buggy, the probe below is skipped and this false is
        // stored as the Samsung flag.
        boolean result = false;

        // Check for buggy (unsupported) state
        if (!settings.isBuggyDevice()) {
            logger.logDebug(TAG, "About to check buggy device");
            try {
                // The buggy flag is set before touching the Knox SDK and cleared only after
                // getAPILevel returns; if that call does not return normally, the flag stays set
                // and later calls skip the probe.
                settings.setBuggyDevice(true);

                // For the test user the probe is skipped and the buggy flag set above is never
                // cleared, so later calls also skip this block.
                if (settings.getUsername().equalsIgnoreCase("test")) {
                    result = false;
                } else {
                    result = EnterpriseDeviceManager.getAPILevel() >= 15;
                    logger.logDebug(TAG, "We are still here so not buggy, and support Knox");
                    settings.setBuggyDevice(false);
                }
            } catch (LinkageError | Exception e) {
                // Catching LinkageError covers devices where the Knox classes cannot be loaded;
                // this path returns without storing the Samsung flag.
                logger.logError(TAG, "isSamsung: " + e);
                return false;
            }
        }

        settings.setSamsung(result);
        return result;
    }

    public ArrayList getAllowedPackages() {
        // Keeps only the UserData packages that CommandActions reports as installed, in list
        // order; on a failure it returns whatever was collected so far.
        ArrayList<String> allowedPackages = new ArrayList<>();
        CommandActions cmd = new CommandActions(context);
        try {
            UserData userData = new UserData(context, settings);
            ArrayList<String> listOfPackages = userData.getPackages();

            for (String application : listOfPackages) {
                if (cmd.isAppInstalled(application)) {
                    allowedPackages.add(application);
                }
            }

        } catch (Exception e) {
            logger.logErrorSilently(TAG, "loadData:" + e);
        }
        return allowedPackages;
    }


    /**
     * ******************************GENERAL UTILITY METHODS **************************************************
     */

    /**
     * Requests a specific permission from the user.
     */
    public void requestPermission(String perm, Activity context) {
        // 200 is the request code the activity gets back in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(context,
                new String[]{perm},
                200);
    }

    /**
     * Resets the application state.
     */
    public void resetState() {
        // Clears the buggy, Knox-valid and ELM flags. The Samsung flag is set from the
        // manufacturer and then forced false for a Note 7, so these two checks must stay in this
        // order; on a non-Samsung device the flag is left as it was.
        settings.setBuggyDevice(false);
        settings.setKnoxValid(false);
        settings.setElm(false);
        if (android.os.Build.MANUFACTURER.toLowerCase().contains("samsung")) {
            settings.setSamsung(true);
        }
        if (android.os.Build.MODEL.toLowerCase().contains("sm-n930")) {
            logger.logDebug(TAG, "we are a Note7");
            settings.setSamsung(false);
        }
    }

    /**
     * Retrieves version information (version name or code) for a given package.
     */
    public String getPackageVersion(String packageName, Context context, boolean versionName) {
        // An unknown package gives "??" for the name or "0" for the code; a package without a
        // versionName gives null.
        PackageInfo pinfo = null;
        String theVersionName = "??";
        int theVersionCode = 0;

        try {
            pinfo = context.getPackageManager().getPackageInfo(packageName, 0);
            theVersionName = pinfo.versionName;
            theVersionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            logger.logWarning(TAG, "ReturnPackageVersion: " + e);
        }

        return versionName ? theVersionName : String.valueOf(theVersionCode);
    }

    /**
     * Starts an activity in another package with the given action and extra.
     */
    public boolean sendBroadcast(String pkg, String cls, String action, String dataKey, String dataValue) {
        try {
            Intent intentUserData = new Intent(action);
            // The intent is limited to pkg and started as an activity, so false comes back when no
            // activity in that package handles the action.
            intentUserData.setPackage(pkg);
            intentUserData.putExtra(dataKey, dataValue);
            // NEW_TASK lets startActivity work when the stored context is not an Activity.
            intentUserData.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentUserData);
            return true;
        } catch (Exception e) {
            logger.logException(TAG, "sendBroadcast", e);
        }
        return false;
    }

    /**
     * Parses a string as a boolean value.
     */
    public boolean parseBoolean(String boolStr) {
        // Exact, case-sensitive matches only: "yes", "1", "true" and "on" give true, "TRUE" or
        // "no" give false, and a null argument throws NullPointerException from the switch.
        switch (boolStr) {
            case "yes":
            case "1":
            case "true":
            case "on":
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds an XML string representing disabled packages.
     */
    public String buildDisabledPackagesXml(String[] arr) {
        // Builds an importExportSetting root holding a disabledPackages element with one string
        // element per entry, e.g. {"a.b"} gives a single string element with text a.b.
        // startDocument is never called, so the output has no XML declaration.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            // XmlPull indentation feature, so each element goes on its own indented line.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, "importExportSetting");
            serializer.startTag(null, "disabledPackages");
            for (String pkg : arr) {
                serializer.startTag(null, "string");
                serializer.text(pkg);
                serializer.endTag(null, "string");
            }
            serializer.endTag(null, "disabledPackages");
            serializer.endTag(null, "importExportSetting");
            serializer.endDocument();
            serializer.flush();
        } catch (Exception e) {
            LogHelper.logError(TAG, "Convert to XML: error occurred while creating xml file" + e);
        }
        // On an error, whatever text was written before it is returned.
        return writer.toString();
    }


    /**
     * ******************************AdminReceiver Methods (One logical grouping) **************************************************
     */

    /**
     * Activates the device administrator.
     */
    public void activateAdmin(Context context) {
        try {
            // Set up lazily; the context argument only seeds these fields on first use, and later
            // calls reuse them.
            if (devicePolicyManager == null) {
                devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            }
            if (adminComponent == null) {
                adminComponent = new ComponentName(context, AdminReceiver.class);
            }

            // The system admin-enable screen opens only when the admin is not already active; a
            // null manager does nothing.
            if (devicePolicyManager != null && !devicePolicyManager.isAdminActive(adminComponent)) {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                context.startActivity(intent);
            }
        } catch (android.content.ActivityNotFoundException e) {
            logger.logException(TAG, "activateAdmin", e);
        }
    }

    /**
     * ******************************KNOX ACTIVATION (One logical grouping) **************************************************
     */

    /**
     * Activates or deactivates the Knox license based on the provided flag.
     */
    public boolean activateKnox(boolean bool, Context context) {
        try {

            // A stored Knox-valid flag makes the call return false at once, for deactivation
            // requests too.
            if (settings.isKnoxValid()) {
                // Knox is already active, no action needed.
                logger.logDebug(TAG, "getKnoxValid is a true");
                return false;
            }

            logger.logDebug(TAG, "getKnoxValid is false");

            // true means a license call or ELM flag update was made, not that activation
            // succeeded; bool picks activation or deactivation.
            if (checkApiLevel(15)) {
                logger.logDebug(TAG, "Passed New API Level Check");
                if (bool) {
                    logger.logDebug(TAG, "activateKnox: activate");
                    activateKnoxLicense();
                } else {
                    logger.logDebug(TAG, "activateKnox: deactivate");
                    deactivateKnox();
                }
                return true;
            }

            if (checkApiLevel(15)) { // Redundant: same level as the check above
                logger.logDebug(TAG, "Passed OLD API Level Check");
                logger.logInfo(TAG, "Backwards Key needed");
                if (bool) {
                    activateKnoxLicense();
                    activateBackwardsKey();
                } else {
                    settings.setElm(false);
                }
                return true;
            }

            // When both checks fail, the dialog is posted to the main looper 500 ms later and this
            // method returns false straight away.
            new Handler(Looper.getMainLooper()).postDelayed((Runnable) this::showApiError, 500);

        } catch (Exception e) {
            logger.logException(TAG, "activateKnox", e);
        }
        return false;
    }

    /**
     * Checks if the app has the specified permission.
     */
    public boolean hasPermission(String permission) {
        // Checks this app's own grant state for the permission and does not prompt the user.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Deactivates the device administrator.
     */
    public boolean deactivateAdmin() {
        // Same lazy setup as activateAdmin, but seeded from the constructor context.
        if (devicePolicyManager == null) {
            devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        }
        if (adminComponent == null) {
            adminComponent = new ComponentName(context, AdminReceiver.class);
        }

        try {
            // Returns true also when the admin was not active or the manager is null; ELM is
            // cleared only when removal was attempted, and only a SecurityException gives false.
            if (devicePolicyManager != null && devicePolicyManager.isAdminActive(adminComponent)) {
                devicePolicyManager.removeActiveAdmin(adminComponent);
                settings.setElm(false);
            }
            return true;
        } catch (SecurityException e) {
            logger.logException(TAG, "deactivateAdmin", e);
        }
        return false;
    }

    /**
     * Deletes a file or directory recursively.
     */
    public void deleteRecursive(File fileOrDirectory) {
        try {
            // Children are removed before the directory itself, since File.delete fails on a
            // non-empty directory.
            if (fileOrDirectory.isDirectory()) {
                // listFiles returns null on an IO error; requireNonNull turns that into an
                // exception, caught below, so that directory and its remaining contents stay.
                for (File child : Objects.requireNonNull(fileOrDirectory.listFiles()))
                    deleteRecursive(child);
            }
            //noinspection ResultOfMethodCallIgnored
            fileOrDirectory.delete();
        } catch (Exception e) {
            logger.logWarning(TAG, "deleteRecursive: " + e);
        }
    }

    /**
     * Retrieves information about all disabled applications.
     */
    public String[] getDisabledApps() {
        String[] installedApps = null;
        try {
            PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(0);
            // Sized for every app as label/package pairs but filled from index 0 with disabled
            // ones only, e.g. 10 apps with 2 disabled gives 20 slots with 4 used.
            installedApps = new String[packages.size() * 2];
            int i = 0;

            for (ApplicationInfo packageInfo : packages) {
                if (!packageInfo.enabled) {
                    installedApps[i] = (String) pm.getApplicationLabel(packageInfo);
                    installedApps[i + 1] = packageInfo.packageName;
                    i = i + 2;
                    LogHelper.logDebug(TAG, packageInfo.packageName);
                }
            }

            // Drops the unused null slots at the end; newStringArray is the generator toArray uses
            // to make a String[].
            installedApps = Arrays.stream(installedApps).filter(Objects::nonNull).toArray(ShieldUtils::newStringArray);

        } catch (Exception e) {
            LogHelper.logException(TAG, "disabledApps", e);
        }
        // null if the package query fails before the array is allocated.
        return installedApps;
    }

    /**
     * Resets the application state and activates Knox.
     */
    public void resetAndActivate() {
        // Clearing Knox-valid first keeps activateKnox from returning early; unlike resetState,
        // the Samsung flag is forced true whatever the manufacturer.
        settings.setKnoxValid(false);
        settings.setElm(false);
        settings.setBuggyDevice(false);
        settings.setSamsung(true);
        activateKnox(true, context);
    }

    /**
     * ******************************UTILITY METHODS (One logical grouping) **************************************************
     */

    private static String[] newStringArray(int size) {
        return new String[size];
    }

    /**
     * Gets the current date as a formatted string.
     */
    public String getCurrentDate() {
        Date date = Calendar.getInstance().getTime();
        // A new formatter on each call means no SimpleDateFormat, which is not thread-safe, is
        // shared between callers.
        DateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT,
                Locale.US);
        return simpleDateFormat.format(date);
    }

    /**
     * Formats a timestamp into a date string.
     */
    public String formatDate(Long date, String format) {
        // A value of 0, or none (an app whose install times were never read), means the event
        // never happened, so the "never" label is shown instead of the 1970 epoch.
        if (date != null && date != 0) {
            // format uses SimpleDateFormat pattern letters in the default locale; an invalid
            // pattern throws IllegalArgumentException to the caller.
            DateFormat sdf = new SimpleDateFormat(format,
                    Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date);
            return sdf.format(calendar.getTime());
        } else {
            return context.getString(R.string.lbl_never);
        }
    }

    /**
     * Retrieves the DevicePolicyManager instance.
     */
    public DevicePolicyManager getDevicePolicyManager(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Retrieves the application icon as a Drawable.
     */
    public Drawable getAppIcon(String packageName) {
        // Returns null for a null name or for an unknown package, whose exception is logged as a
        // warning.
        if (packageName != null) {
            try {
                return context.getPackageManager().getApplicationIcon(packageName);
            } catch (Exception e) {
                logger.logWarning(TAG, "getIconFromName: " + e);
            }
        }
        return null;
    }

    /**
     * Parses a JSON string into a JSONObject.
     */
    public JSONObject parseJson(String json) {
        // Malformed or null input gives null instead of throwing, and the raw input is written
        // into the debug log line.
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            logger.logDebug(TAG, "getJSON: " + json + " : " + e);
            return null;
        }
    }

    /**
     * Retrieves a string value from a JSONObject for a given key.
     */
    public String getJsonString(JSONObject json, String key) {
        // A missing key or JSON null gives ""; a null json object throws inside the try and also
        // gives "". getString turns non-string values into text, e.g. 5 becomes "5".
        try {
            if (!json.isNull(key)) {
                return json.getString(key);
            }
        } catch (Exception e) {
            logger.logErrorSilently(TAG, "getJSONValue: " + e);
        }
        return "";
    }
}

/*
 * Gathers the app's device-control actions behind one object: each method checks which control
 * channel is available and sends the request there, chiefly Knox when knoxState.knoxActive is set,
 * otherwise device-owner AppManager or DevicePolicyManager calls, root or ADB shell commands
 * through ShellUtils, or plain intents. Most methods return false both when no channel applies and
 * when the chosen call fails, so callers cannot tell those two cases apart. One KnoxAppManager is
 * created lazily on first use and shared by later calls on the same instance, while
 * KnoxDeviceControl is built fresh for each call. AppPrefs supplies the mode flags that pick a
 * channel, and isValidApp's package lists gate the disable and update-restriction paths. App
 * description JSON is parsed into AppRecord rows on a background thread, and updateAppTable
 * requests table data through NetworkUtils.
 */
package org.ralrabex.shield.utils;

import app.devicepolicy.AppManager;
import app.devicepolicy.DeviceManager;

import app.knox.FirewallManager;
import app.knox.KnoxAppManager;
import app.knox.KnoxBase;
import app.knox.KnoxDeviceControl;
import app.knox.KnoxVpn;

import db.AppRecord;
import db.DatabaseProvider;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.samsung.android.knox.EnterpriseDeviceManager;

import java.util.Objects;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ralrabex.shield.R;
import org.ralrabex.shield.receivers.AdminReceiver;
import org.ralrabex.shield.receivers.DeviceAdmin;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommandActions {
    /**
     * Set only by the single-argument constructor, from the AppsManager singleton after init has
     * been given the application context.
     */
    private AppsManager appsManager;
    private AppPrefs settings;
    private Context appContext;
    /**
     * Shared lazy KnoxAppManager: every method that uses it creates it on first need and reuses it
     * afterwards. Several methods build a private KnoxAppManager instead and leave this field as
     * it was.
     */
    private KnoxAppManager knoxHelper=null;
    private ShieldUtils utils;
    private ShieldLogger logger;
    /**
     * Knox gate read by most methods, either as the knoxActive field or through checkApiLevel(n).
     * It is built once per instance, in the constructor.
     */
    private KnoxBase knoxState;

    /**
     * appsManager is left unset here. isAppInstalled and isAllowedByKnox dereference it, so only
     * the other constructor supports them. Any failure is logged and leaves the remaining fields
     * null.
     */
    public CommandActions(Context context, AppPrefs appPrefs, ShieldLogger logger, ShieldUtils utils) {
        try {
            // Keeping the application context means an activity passed in is not retained by this
            // object, and this context is what every later system-service call and Knox helper
            // receives.
            this.appContext = context.getApplicationContext();
            settings = appPrefs;
            this.logger = logger;
            this.utils = utils;
            knoxState = new KnoxBase(appContext);
        } catch (Exception e) {
            LogHelper.logException("shieldx_CommandActions", "Constructor", e);
        }
    }
    public CommandActions(Context context) {
        try {
            this.appContext = context.getApplicationContext();
            // Each helper is built here from the application context. If any step throws, the
            // fields after it stay null and later method calls that touch them throw
            // NullPointerException.
            settings = new AppPrefs(appContext);
            logger = new ShieldLogger(this.appContext);
            utils = new ShieldUtils(this.appContext);
            knoxState = new KnoxBase(appContext);
            appsManager = AppsManager.getInstance();
            // init runs right after getInstance, so the shared manager has the application context
            // before isAppInstalled or isAllowedByKnox query it.
            appsManager.init(this.appContext);

        } catch (Exception e) {
            LogHelper.logException("shieldx_CommandActions", "Constructor", e);
        }
    }
    /**
     * Channels are tried in a fixed order, Knox, device owner, root, ADB, then the second admin
     * mode, and only the first matching one runs. A device with both Knox and root therefore never
     * reaches the shell branch.
     */
    private boolean setAppState(String appPackage, boolean appState) {
        // Logged before any channel is chosen, so requests that later fail are also recorded.
        logger.logContentSelection("appState", appPackage, String.valueOf(appState));
        if (knoxState.knoxActive) {
            // Lazy creation shared with the other Knox methods; the helper built here is reused by
            // later calls.
            if (knoxHelper == null) {
                knoxHelper = new KnoxAppManager(appContext);
            }
            if (appState) {
                return knoxHelper.enableApp(appPackage);
            } else {
                return knoxHelper.disableApp(appPackage);
            }
        } else if (settings.isOwner()) {
            logger.logDebug("shieldx_CommandActions", "Owner Package: " + appPackage + " Requested State: " + appState);
            AppManager appManager = new AppManager(appContext);
            return appState ? appManager.enableApp(appPackage) : appManager.disableApp(appPackage);
        } else if (settings.isRoot()) {
            logger.logDebug("shieldx_CommandActions", "root Package: " + appPackage + " Requested State: " + appState);
            try {
                if (appState) {
                    // shellQuote keeps the package name as one quoted word for pm. Success is
                    // judged only from the text pm prints: the enable command looks for "enabled",
                    // the disable command for "disabled".
                    String output = ShellUtils.runCommand("pm enable " + shellQuote(appPackage),true);
                    return output.contains("enabled");
                } else {
                    String output = ShellUtils.runCommand("pm disable " + shellQuote(appPackage),true);
                    return output.contains("disabled");
                }
            } catch (Exception e) {
                logger.logException("shieldx_CommandActions", "appState", e);
            }
        }else if (settings.isAdbMethod()) {
            logger.logDebug("shieldx_CommandActions", "Adb Package: " + appPackage + " Requested State: " + appState);
            if (appState) {
                String output = ShellUtils.runCommand("pm enable " + shellQuote(appPackage),false);
                return output.contains("enabled");
            } else {
                String output = ShellUtils.runCommand("pm disable " + shellQuote(appPackage),false);
                return output.contains("disabled");
            }
        }else if (settings.isAdminV2()) {
            // The app's installed APK is handed to the system installer whatever appState
            // requests. The installer is only started, and control then falls through to the FAIL
            // log and false.
            copyInstallApk(appPackage);
        }
        // Reached when no channel matched, when the root shell threw, or after the second admin
        // mode ran.
        logger.logDebug("shieldx_CommandActions", "Package: " + appPackage + " Requested State: " + appState + " result = " + "FAIL");
        return false;
    }
    /**
     * With shouldBan set, toggleShield(false) runs first. The Ban flag and a full logout follow in
     * either case, so passing false still records the ban.
     */
    public boolean banDevice(boolean shouldBan) {
        try {
            if (shouldBan) {
                toggleShield(false);
            }
            // writeBoolean takes the value first and the key second.
            settings.writeBoolean(true, "Ban");
            // logout(true) also switches off bio authentication and resets the offline login
            // string.
            logout(true);
            // toggleShield's result is not read, so true here only means no exception was thrown.
            return true;
        } catch (Exception e) {
            logger.logException("shieldx_CommandActions", "ban", e);
        }
        return false;
    }
    /**
     * Writes the value, reads it back, and reports whether the stored text equals the requested
     * one. The first log line shows the requested value, the second the value read back.
     */
    public boolean setStringSetting(String value, String setting) {
        settings.writeString(value, setting);
        logger.logDebug("shieldx_CommandActions", "String Change: " + value);
        logger.logDebug("shieldx_CommandActions", "String Change: " + settings.readString(setting));
        // If readString returns null, equals throws NullPointerException here instead of returning
        // false.
        return settings.readString(setting).equals(value);
    }
    /**
     * Knox only. restriction 0 passes true to setNotificationAccess and any other value passes
     * false, so restriction 1 or -1 both pass false. Without Knox nothing is changed and false is
     * returned.
     */
    public boolean setAppBlocked(String appPackage, int restriction) {
        boolean result = false;
        if (knoxState.knoxActive) {
            boolean val = restriction == 0;
            if (knoxHelper == null) {
                knoxHelper = new KnoxAppManager(appContext);
            }
            result = knoxHelper.setNotificationAccess(appPackage, val);
        }
        return result;
    }
    private byte[] createTestBytes() {
        // Random reset token, stored Base64-encoded in the settings
        SecureRandom random = new SecureRandom();
        // 64 random bytes. The raw array goes back to the caller for registration as the reset
        // token, while settings keep a Base64 copy that resetPasswordWithToken decodes. Each call
        // makes a new token and hands it to sendPasswordReset.
        byte[] token = new byte[64];
        random.nextBytes(token);
        // NO_WRAP here and in resetPasswordWithToken's decode keeps the stored text free of line
        // breaks, so it decodes back to the same 64 bytes.
        settings.sendPasswordReset(android.util.Base64.encodeToString(token, Base64.NO_WRAP));
        logger.logDebug("shieldx_CommandActions", "Test Bytes stored");
        return token;
    }
    public boolean setBooleanSetting(String value, String settingName) {
        // Only the exact string "1" counts as true; "true", "yes" or " 1" all store false.
        boolean val = value.equals("1");
        settings.writeBoolean(val, settingName);
        // Read-back check: true when the stored flag matches the requested one. For example, value
        // "0" stores false and returns true if the read gives false.
        if (val) {
            return settings.readBoolean(settingName);
        } else {
            return !settings.readBoolean(settingName);
        }
    }
    /**
     * Turns uninstall blocking on for the package. When checkApiLevel(1) passes, Knox
     * preventUninstall is called and true is reported without a result to check; a device owner
     * gets setUninstallBlocked(true) and its result. A null package or no channel gives false.
     */
    public boolean allowAppEnable(String appPackage) {
        boolean allowed = false;
        if (appPackage != null) {
            if (knoxState.checkApiLevel(1)) {
                if (knoxHelper == null) {
                    knoxHelper = new KnoxAppManager(appContext);
                }
                knoxHelper.preventUninstall(appPackage);
                allowed = true;
            } else if (settings.isOwner()) {
                AppManager appManager = new AppManager(appContext);
                allowed = appManager.setUninstallBlocked(appPackage, true);
            }
        }
        return allowed;
    }
    /**
     * Counterpart of allowAppEnable: Knox allowUninstall, or the device owner's
     * setUninstallBlocked with false, so the package can be uninstalled again.
     */
    public boolean blockAppEnable(String appPackage) {
        boolean allowed = false;
        if (appPackage != null) {
            if (knoxState.checkApiLevel(1)) {
                if (knoxHelper == null) {
                    knoxHelper = new KnoxAppManager(appContext);
                }
                knoxHelper.allowUninstall(appPackage);
                allowed = true;
            } else if (settings.isOwner()) {
                AppManager appManager = new AppManager(appContext);
                allowed = appManager.setUninstallBlocked(appPackage, false);
            }
        }
        return allowed;
    }
    /**
     * The installer is started with a content URI from the app's FileProvider, which it may read.
     * FLAG_ACTIVITY_NEW_TASK is required because the context may not be an activity. A failure to
     * start is logged rather than thrown, and the trace is stopped either way.
     */
    public void installApk(File file, Context context) {
        // The trace is stopped after the try, so its time covers building the content URI and the
        // startActivity call.
        Trace apkTrace = FirebasePerformance.startTrace("installAPK");
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // getUriForFile needs the authority to match a FileProvider of this app and the file
            // to lie under one of its configured paths; otherwise it throws
            // IllegalArgumentException, which the catch logs.
            intent.setDataAndType(FileProvider.getUriForFile(context, "org.ralrabex.shield.fileprovider", file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception e) {
            logger.logException("shieldx_CommandActions", e + "installApk ", e);
        }
        apkTrace.stop();
    }
    /**
     * Removes the package from the Knox clear-data blacklist when checkApiLevel(5) passes,
     * reporting true without a result to check. hideApp adds to the same list.
     */
    public boolean allowAppDisable(String appPackage) {
        boolean allowed = false;
        if (appPackage != null) {
            if (knoxState.checkApiLevel(5)) {
                if (knoxHelper == null) {
                    knoxHelper = new KnoxAppManager(appContext);
                }
                knoxHelper.removeFromClearDataBlackList(appPackage);
                allowed = true;
            }
        }
        return allowed;
    }
    /**
     * Renames the app through Knox changeAppName when checkApiLevel(11) passes and returns that
     * result. A null package or a lower level leaves false.
     */
    public boolean setAppLabel(String appPackage, String name) {
        boolean labelChanged = false;
        if ((appPackage != null) && (knoxState.checkApiLevel(11))) {
            if (knoxHelper == null) {
                knoxHelper = new KnoxAppManager(appContext);
            }
            labelChanged = knoxHelper.changeAppName(appPackage, name);
        }
        return labelChanged;
    }
    public void pairDevice() {
        try {
            // Flips the paired flag. Because the Knox call below reads the flag after this write,
            // it sees the new value: unpaired to paired gives setAdminRemovable(false), and paired
            // to unpaired gives true.
            settings.setPairedDevice(!settings.isPairedDevice());
            if (knoxState.knoxActive) {
                new KnoxDeviceControl(appContext).setAdminRemovable(!settings.isPairedDevice());
            }
        } catch (Exception e) {
            logger.logException("shieldx_CommandActions", "pairDevice", e);
        }
    }
    /**
     * Three kinds of result text: the launch count as decimal digits, "Not Found" for a negative
     * count, and "Error" when Knox is off or an exception occurs. For example, -1 becomes "Not
     * Found" and 0 becomes "0".
     */
    public String getAppMonthlyLaunch(String appPackage) {
        try {
            if (knoxState.knoxActive) {
                if (knoxHelper == null) {
                    knoxHelper = new KnoxAppManager(appContext);
                }
                long count = knoxHelper.getLaunchCountPerMonth(appPackage);
                if (count < 0) {
                    return "Not Found";
                } else {
                    return String.valueOf(count);
                }
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_CommandActions", "getAppMonthlyLaunch: " + e);
        }
        return "Error";
    }
    /**
     * Adds the package to the Knox clear-data blacklist when checkApiLevel(5) passes and reports
     * true without a result to check. allowAppDisable removes it again.
     */
    public boolean hideApp(String appPackage) {
        boolean hideApp = false;
        if (appPackage != null) {
            if (knoxState.checkApiLevel(5)) {
                if (knoxHelper == null) {
                    knoxHelper = new KnoxAppManager(appContext);
                }
                knoxHelper.addToClearDataBlackList(appPackage);
                hideApp = true;
            }
        }
        return hideApp;
    }
    /**
     * Needs a token registered earlier by resetPassword under the same AdminReceiver component;
     * the stored Base64 key is decoded with the same NO_WRAP flag createTestBytes used. True means
     * only that the call was made, since its result is not read. There is no try, so exceptions
     * reach the caller.
     */
    public boolean resetPasswordWithToken(String password) {
        if (knoxState.checkApiLevel(27)) {
            EnterpriseDeviceManager.getInstance(appContext).getBasePasswordPolicy()
                    .resetPasswordWithToken(new ComponentName(appContext, AdminReceiver.class), password,
                            Base64.decode(settings.getResetKey(), Base64.NO_WRAP), 0);
            return true;
        }
        return false;
    }
    public boolean preventNewAdmin(boolean disable) {
        try {
            if (knoxState.knoxActive) {
                // Uses a private KnoxAppManager instead of the shared knoxHelper field.
                KnoxAppManager knoxAppManager = new KnoxAppManager(appContext);
                return knoxAppManager.preventNewAdminInstallation(disable);
            }
        } catch (Exception e) {
            logger.logException("shieldx_CommandActions", "preventNewAdmin", e);
        }
        return false;
    }
    /**
     * Returns the Knox disable-update blacklist, or null without Knox. isPermissionDisabled
     * accepts that null and reports false.
     */
    public List getKnoxPermissionList() {
        List<String> perms = null;
        if (knoxState.knoxActive) {
            if (knoxHelper == null) {
                knoxHelper = new KnoxAppManager(appContext);
            }
            perms = knoxHelper.getDisableUpdateBlackList();
        } else {
            logger.logDebug("shieldx_CommandActions", "NotKnox");
        }
        return perms;
    }
    /**
     * No knoxActive check here: the helper is created and Knox is called directly. blockApp adds
     * to the same force-stop blacklist.
     */
    public boolean unblockApp(String appPackage) {
        if (knoxHelper == null) {
            knoxHelper = new KnoxAppManager(appContext);
        }
        return knoxHelper.removeFromForceStopBlackList(appPackage);
    }
    public void updateAppDescriptionsAsync(String responseText) {
          // Parsing and the database insert run on AsyncTask's shared executor, so this returns at
          // once with no result, and failures appear only in the log.
          AsyncTask.execute(() -> updateAppDescriptions(responseText));
    }
    /**
     * Expects an object with a "packages" array. Each entry's appName, comName, desc, dev, manage
     * and bloat fields fill one AppRecord, with manage and bloat passed through
     * utils.parseBoolean. For example {"packages":[{"comName":"a.b"}]} yields one record whose
     * comName is a.b.
     */
    private void updateAppDescriptions(String json) {
        try {
            logger.logDebug("shieldx_CommandActions", "Starting Update");
            List<AppRecord> packages = new ArrayList<>();
            JSONArray jsonArray;
            JSONObject object = parseJson(json);
            if (object != null) {
                jsonArray = object.getJSONArray("packages");
                // getJSONArray throws JSONException when "packages" is missing, and the outer
                // catch logs it, so nothing is inserted in that case.
                for (int i = 0; i < (Objects.requireNonNull(jsonArray).length()); i++) {
                    AppRecord record = new AppRecord();
                    JSONObject appData = jsonArray.getJSONObject(i);
                    record.setAppName(utils.getJsonString(appData, "appName"));
                    record.setComName(utils.getJsonString(appData, "comName"));
                    record.setDescription(utils.getJsonString(appData, "desc"));
                    record.setDeveloper(utils.getJsonString(appData, "dev"));
                    record.setManage(utils.parseBoolean(utils.getJsonString(appData, "manage")));
                    record.setBloat(utils.parseBoolean(utils.getJsonString(appData, "bloat")));
                    packages.add(record);
                }
                // All records go into one insertAll after the loop, so an exception on any entry
                // leaves the whole batch unsaved.
                DatabaseProvider.getInstance(appContext.getApplicationContext()).getDatabase().getAppRecordDao().insertAll(packages);
                logger.logDebug("shieldx_CommandActions", "Update Done");
            } else {
                logger.logDebug("shieldx_CommandActions", "OBJ was null, no update");
            }
        } catch (Exception e) {
            logger.logException("shieldx_CommandActions", "AppDescriptionUpdate", e);
        }
    }

    /**
     * Returns the parsed object, or null for null or malformed input. Null input throws
     * NullPointerException inside the try, so it follows the same log-and-null path as bad JSON.
     */
    private JSONObject parseJson(String jsonData) {
        logger.logDebug("shieldx_CommandActions", "Enter getJson");
        try {
            if (jsonData != null) {
                logger.logDebug("shieldx_CommandActions", "exit json");
                return new JSONObject(jsonData);
            } else {
                throw new NullPointerException();
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_CommandActions", "getJSON: " + e);
        }

        logger.logDebug("shieldx_CommandActions", "exit json error");
        return null;
    }
    public String getLocationNeededMessage() {
        return "LAT and LNG Needed";
    }
    /**
     * Knox only: adds the package to the force-stop blacklist and returns that result. unblockApp
     * and setAppAllowed use the same list.
     */
    public boolean blockApp(String appPackage) {
        boolean blocked=false;
        if (knoxState.knoxActive){
            if (knoxHelper==null){
                knoxHelper = new KnoxAppManager(
                        appContext);
            }
            blocked=knoxHelper.addToForceStopBlackList(appPackage);
        }
        return blocked;
    }
    /**
     * Knox wipeAppData first, then the device-owner AppManager. Without either channel false is
     * returned and no data is touched.
     */
    public boolean wipeAppData(String appPackage) {
        logger.logContentSelection("wipeAppData", appPackage, "function");
        boolean result = false;
        if (knoxState.knoxActive) {
            if (knoxHelper == null) {
                knoxHelper = new KnoxAppManager(appContext);
            }
            result = knoxHelper.wipeAppData(appPackage);
        } else if (settings.isOwner()) {
            AppManager appManager = new AppManager(
                    appContext);
            result = appManager.wipeAppData(appPackage);
        }
        return result;
    }
    /**
     * Resolves the display label for the package. When the lookup throws, the package name itself
     * comes back, and null input returns null.
     */
    public String getAppName(String appPackage) {
        if (appPackage != null) {
            try {
                PackageManager packageManager = appContext.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(appPackage, PackageManager.GET_META_DATA);
                return (String) packageManager.getApplicationLabel(applicationInfo);
            } catch (Exception e) {
                logger.logWarning("shieldx_CommandActions", "getAppnamefromPKG: " + e);
            }
        }
        return appPackage;
    }
    /**
     * Linear scan of installed apps in PackageManager's list order. The first app whose label or
     * package name equals appName wins. For example "Camera" gives that app's package, and an
     * installed "com.x" gives "com.x".
     */
    public String getPackageNameFromLabel(String appName) {
        try {
            PackageManager packageManager = appContext.getPackageManager();
            List<ApplicationInfo> applications = packageManager.getInstalledApplications(0);
            for (ApplicationInfo applicationInfo : applications) {
                String appLabel = packageManager.getApplicationLabel(applicationInfo).toString();
                if (appLabel.equals(appName)) {
                    return applicationInfo.packageName;
                } else if (applicationInfo.packageName.equals(appName)) {
                    return applicationInfo.packageName;
                }
            }
        } catch (Exception e) {
            LogHelper.logException("shieldx_CommandActions", "getComNameFromName", e);
        }

        // No match returns the input unchanged, so callers can pass either a label or a package
        // name and still get a usable string.
        return appName;
    }
    public boolean changeAppIcon(String appPackage, Drawable icon) {
        boolean changed = false;
        try {
            Bitmap bitmap;
            byte[] bytes = null;
            // A null icon leaves bytes null, and that null is passed on to Knox changeAppIcon.
            if (icon != null) {
                bitmap = drawableToBitmap(icon);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                bytes = stream.toByteArray();
            }
            // The bitmap is encoded before the level check, so the work is done even when
            // checkApiLevel(11) fails and false is returned.
            if (knoxState.checkApiLevel(11)) {
                if (knoxHelper == null) {
                    knoxHelper = new KnoxAppManager(appContext);
                }
                changed = knoxHelper.changeAppIcon(appPackage, bytes);
            }
        } catch (Exception e) {
            logger.logWarning("shieldx_CommandActions", "changeAppIcon: " + e);
        }
        return changed;
    }
    private static Bitmap drawableToBitmap(Drawable drawable) {
        // Renders at the drawable's intrinsic size. createBitmap throws IllegalArgumentException
        // when either size is zero or below, as for drawables that report -1, and changeAppIcon's
        // catch logs that.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
    private static String shellQuote(String value) {
        // Wraps the value in single quotes and turns each inner quote into '\'' (close, escaped
        // quote, reopen), so the shell sees one literal word. For example it's becomes 'it'\''s'.
        // String.valueOf turns null into the word null.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Sets, rather than reads, the app's network access through the Knox FirewallManager, with "*"
     * for its last two arguments, and returns that call's result. Without Knox false is returned.
     */
    public boolean isPackageAllowed(String appPackage, int setting) {
        boolean allowed = false;
        if (knoxState.knoxActive) {
            FirewallManager firewallManager = new FirewallManager(appContext);
            allowed = firewallManager.setAppNetworkAccess(appPackage, setting, "*", "*");
        }
        return allowed;
    }
    /**
     * One named package and any package under the protected prefixes are refused; every other
     * package is allowed.
     */
    public boolean isOpenAllowed(String appPackage) {
        boolean allowed = false;
        try {
            if (!appPackage.equals("com.samsung.android.FactoryTestLauncher")) {
                if (!isProtectedPackage(appPackage)) {
                    allowed = true;
                }
            }
        } catch (Exception e) {
            logger.logError("shieldx_CommandActions", "allowedOpen: " + e);
            allowed = true;
        }
        return allowed;
    }
    /**
     * Membership test only: true when perm is in the list, false for a null list.
     */
    public boolean isPermissionDisabled(List permList, String perm) {
        boolean found = false;
        try {
            if (permList != null) {
                found = permList.contains(perm);
            } else {
                LogHelper.logDebug("shieldx_CommandActions", "Permission list was null");
            }
        } catch (Exception e) {
            LogHelper.logException("shieldx_CommandActions", "isPermissionDisabled", e);
        }
        return found;
    }
    public boolean isAllowedToRun(String appPackage) {
        // Starts as true and stays true without Knox, so the answer is only narrowed by the Knox
        // prevent-start blacklist.
        boolean notInList = true;
        if (knoxState.knoxActive) {
            try {
                KnoxAppManager knoxAppManager = new KnoxAppManager(appContext);
                notInList = knoxAppManager.isNotInPreventStartBlackList(appPackage);
            } catch (Exception e) {
                logger.logWarning("shieldx_CommandActions", "isAllowedToRun: " + e);
            }
        }
        return notInList;
    }
    /**
     * Knox only; without Knox null is returned.
     */
    public List getRuntimePermissions(String appPackage, int type) {
        try {
            List<String> permList = null;
            if (knoxState.knoxActive) {
                if (knoxHelper == null) {
                    knoxHelper = new KnoxAppManager(appContext);
                }
                permList = knoxHelper.getRuntimePermissions(appPackage, type);
                // An empty Knox list gets one placeholder entry, the no_perms string, by adding to
                // the returned list itself. A null list makes size() throw NullPointerException,
                // which is logged quietly and gives null.
                if (permList.size() < 1) {
                    permList.add(appContext.getString(R.string.no_perms));
                }
            }
            return permList;
        } catch (NullPointerException e) {
            logger.logErrorSilently("shieldx_CommandActions", "getRuntimePermissions: " + e);
        } catch (Exception e) {
            logger.logException("shieldx_CommandActions", "getRuntimePermissions", e);
        }
        return null;
    }
    /**
     * Only the two disabled states count as disabled; DEFAULT, ENABLED and DISABLED_UNTIL_USED
     * count as enabled. An unknown package makes getApplicationEnabledSetting throw
     * IllegalArgumentException, which is logged and leaves true.
     */
    public boolean isAppEnabled(String appPackage) {
        boolean enabled=true;
        try {
            final PackageManager packageManager = appContext.getPackageManager();
            int status = packageManager.getApplicationEnabledSetting(appPackage);
            if ((status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)
                    || (status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED)) {
                enabled=false;
                logger.logDebug("shieldx_CommandActions",appPackage+" is disabled");
            }
        } catch (IllegalArgumentException | NullPointerException e) {
            logger.logWarning("shieldx_CommandActions", "isAppEnabledBasic: " + e);
        } catch (Exception e) {
            logger.logException("shieldx_CommandActions", "isAppEnabledBasic", e);
        }
        return enabled;
    }
    public boolean isAppInstalled(String appPackage) {
        // Delegates to AppsManager.isAppVisible.
        return appsManager.isAppVisible(appPackage);
    }
    public boolean isAllowedByKnox(String appPackage) {
        // Delegates to AppsManager.isAppRunning.
        return appsManager.isAppRunning(appPackage);
    }
    /**
     * Returns the Knox total app size, or -1 when Knox is off.
     */
    public long getAppUsage(String appPackage) {
        long memoryUsage = -1;
        if (knoxState.knoxActive) {
            if (knoxHelper == null) {
                knoxHelper = new KnoxAppManager(appContext);
            }
            memoryUsage = knoxHelper.getAppTotalSize(appPackage);
        }
        return memoryUsage;
    }
    /**
     * Returns the Knox app memory usage, or -1 when Knox is off.
     */
    public long getAppLastUsed(String appPackage) {
        long memoryUsage = -1;
        if (knoxState.knoxActive) {
            if (knoxHelper == null) {
                knoxHelper = new KnoxAppManager(appContext);
            }
            memoryUsage = knoxHelper.getAppMemoryUsage(appPackage);
        }
        return memoryUsage;
    }
    /**
     * The getters down to isKnoxAutoSyncOn each return one Knox device value, the one called in
     * the body, and false without Knox.
     */
    public boolean isKnoxLocked() {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl policyManager = new KnoxDeviceControl(appContext);
            genericState = policyManager.isAudioRecordAllowed();
        }
        return genericState;
    }
    public boolean isKnoxEnabled() {
        boolean genericState = false;
        // Gated on knoxState.isKnoxAvailable() instead of knoxActive, and returns the result of
        // enablePowerSaving.
        if (knoxState.isKnoxAvailable()) {
            KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
            genericState = deviceControl.enablePowerSaving();
        }
        return genericState;
    }
    public boolean isKnoxRestricted() {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl policyManager = new KnoxDeviceControl(appContext);
            genericState = policyManager.isWifiDirectAllowed();
        }
        return genericState;
    }
    public boolean isKnoxFlagOn() {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl policyManager = new KnoxDeviceControl(appContext);
            genericState = policyManager.isHeadphoneEnabled();
        }
        return genericState;
    }
    public boolean isKnoxCameraOn() {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl policyManager = new KnoxDeviceControl(appContext);
            genericState = policyManager.isCameraEnabled();
        }
        return genericState;
    }
    public boolean isKnoxSmsOn() {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl policyManager = new KnoxDeviceControl(appContext);
            genericState = policyManager.isFactoryResetAllowed();
        }
        return genericState;
    }
    public boolean isKnoxMdmOn() {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl policyManager = new KnoxDeviceControl(appContext);
            genericState = policyManager.isClipboardShareAllowed();
        }
        return genericState;
    }
    /**
     * Takes a package and passes it to enableRebootBanner, returning that result, or false without
     * Knox.
     */
    public boolean isKnoxAppAllowed(String appPackage) {
        boolean allowed = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl policyManager = new KnoxDeviceControl(appContext);
            allowed = policyManager.enableRebootBanner(appPackage);
        }
        return allowed;
    }
    public boolean isKnoxAdminOn() {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl policyManager = new KnoxDeviceControl(appContext);
            genericState = policyManager.isMicrophoneEnabled();
        }
        return genericState;
    }
    public boolean isKnoxFeatureOn() {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl policyManager = new KnoxDeviceControl(appContext);
            genericState = policyManager.isStopSystemAppAllowed();
        }
        return genericState;
    }
    public boolean isKnoxOptionOn() {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl policyManager = new KnoxDeviceControl(appContext);
            genericState = policyManager.isVideoRecordAllowed();
        }
        return genericState;
    }
    public boolean isKnoxSettingOn() {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl policyManager = new KnoxDeviceControl(appContext);
            genericState = policyManager.isClipboardAllowed();
        }
        return genericState;
    }
    public boolean isKnoxMicOn() {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl policyManager = new KnoxDeviceControl(appContext);
            genericState = policyManager.isSafeModeAllowed();
        }
        return genericState;
    }
    public boolean isKnoxPhoneOn() {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl policyManager = new KnoxDeviceControl(appContext);
            genericState = policyManager.isDataSavingAllowed();
        }
        return genericState;
    }
    public boolean isKnoxSdCardOn() {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl policyManager = new KnoxDeviceControl(appContext);
            genericState = policyManager.isStatusBarExpansionAllowed();
        }
        return genericState;
    }
    public boolean isKnoxWifiOn() {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
            genericState = deviceControl.isWifiEnabled();
        }
        return genericState;
    }
    public boolean isKnoxBluetoothOn() {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl policyManager = new KnoxDeviceControl(appContext);
            genericState = policyManager.isBluetoothEnabled();
        }
        return genericState;
    }
    public boolean isKnoxNfcOn() {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl policyManager = new KnoxDeviceControl(appContext);
            genericState = policyManager.isBluetoothEnabled();
        }
        return genericState;
    }
    public boolean isKnoxGpsOn() {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl policyManager = new KnoxDeviceControl(appContext);
            genericState = policyManager.isSettingsChangesAllowed();
        }
        return genericState;
    }
    public boolean isKnoxVpnOn() {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl policyManager = new KnoxDeviceControl(appContext);
            genericState = policyManager.isGoogleCrashReportAllowed();
        }

        return genericState;
    }
    public boolean isKnoxPolicyOn() {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl policyManager = new KnoxDeviceControl(appContext);
            genericState = policyManager.isWifiEnabled();
        }
        return genericState;
    }
    public boolean isKnoxRestrictionOn() {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl policyManager = new KnoxDeviceControl(appContext);
            genericState = policyManager.isVpnAllowed();
        }
        return genericState;
    }
    /**
     * True when Knox is active, root mode is set, or utils reports a legacy device, checked in
     * that order.
     */
    public boolean isActionsAvailable() {
        boolean enabled = false;
        if (knoxState.knoxActive) {
            enabled = true;
        } else {
            if (settings.isRoot()) {
                enabled = true;
            } else if (utils.isLegacyDevice()) {
                enabled = true;
            }
        }
        return enabled;
    }
    public boolean isKnoxUsbOn() {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl policyManager = new KnoxDeviceControl(appContext);
            genericState = policyManager.isNonMarketAppAllowed();
        }
        return genericState;
    }
    public boolean isKnoxScreenCaptureOn() {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl policyManager = new KnoxDeviceControl(appContext);
            genericState = policyManager.isScreenCaptureEnabled();
        }
        return genericState;
    }
    public boolean isKnoxWallpaperOn() {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl policyManager = new KnoxDeviceControl(appContext);
            genericState = policyManager.isWallpaperChangeAllowed();
        }
        return genericState;
    }
    public boolean isKnoxTetheringOn() {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl policyManager = new KnoxDeviceControl(appContext);
            genericState = policyManager.isTetheringEnabled();
        }
        return genericState;
    }
    public boolean isKnoxNetworkOn() {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl policyManager = new KnoxDeviceControl(appContext);
            genericState = policyManager.isCellularDataAllowed();
        }
        return genericState;
    }
    public boolean isKnoxAudioOn() {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl policyManager = new KnoxDeviceControl(appContext);
            genericState = policyManager.isPowerSavingModeAllowed();
        }
        return genericState;
    }
    public boolean isKnoxAutoSyncOn() {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl policyManager = new KnoxDeviceControl(appContext);
            genericState = policyManager.isGoogleAccountsAutoSyncAllowed();
        }
        return genericState;
    }
    /**
     * Adds this app's own package to the Knox battery whitelist and returns that result, or false
     * without Knox.
     */
    public boolean isPackageInstalled() {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            if (knoxHelper == null) {
                knoxHelper = new KnoxAppManager(appContext);
            }
            genericState=knoxHelper.addToBatteryWhiteList(appContext.getApplicationContext().getPackageName());
        }
        return genericState;
    }
    /**
     * Asks about this app's package through appContext, not the activity; the DeviceAdmin
     * component name is only logged. Any exception is logged and gives false.
     */
    public boolean isDeviceOwner(Activity appActivity) {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) appActivity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName componentName = new ComponentName(appActivity, DeviceAdmin.class);
            logger.logDebug("shieldx_CommandActions", "COMP NAME: " + componentName);
            return dpm.isDeviceOwnerApp(appContext.getPackageName());
        } catch (Exception e) {
            logger.logException("shieldx_CommandActions", "isOwner", e);
            return false;
        }
    }
    /**
     * Builds a fresh KnoxBase on each call instead of reading knoxState.
     */
    public boolean isKnoxInstalled() {
        try {
            KnoxBase mdmHelper = new KnoxBase(appContext);
            return mdmHelper.isKnoxAvailable();
        } catch (Exception e) {
            logger.logException("shieldx_CommandActions", "isKnox", e);
            return false;
        }
    }
    /**
     * Returns whatever utils.deactivateAdmin returns, and that call is made on every query.
     */
    public boolean isOwnerEnabled() {
        return utils.deactivateAdmin();
    }
    /**
     * Exact names only; no prefix matching. A switch on a null string throws NullPointerException.
     */
    public boolean isFirmwareUpdatePackage(String packageName) {
        boolean found = false;
        switch (packageName) {
            case "com.samsung.sdm.sdmviewer":
            case "com.samsung.android.sdm.config":
            case "com.samsung.sdm":
            case "com.ws.dm":
            case "com.sec.omadmspr":
            case "com.wssyncmldm":
            case "com.samsung.android.providers.carrier":
            case "com.samsung.sec.android.application.csc":
            case "com.samsung.android.firmware.tsp":
            case "com.sec.android.soagent":
            case "com.sec.omadmspr.syncmlphoneif":
            case "com.sec.android.fotaclient":
            case "com.sec.android.systemupdate":
                found = true;
                break;
            default:
                break;

        }
        return found;
    }
    public boolean isKnoxPolicyActive() {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl policyManager = new KnoxDeviceControl(appContext);
            genericState = policyManager.isAirplaneModeAllowed();
        }
        return genericState;
    }
    /**
     * Exact match against three core package names.
     */
    public boolean isSystemPackage(String packageName) {
        boolean found = false;
        switch (packageName) {
            case "android":
            case "com.sec.phone":
            case "com.android.systemui":
                found = true;
                break;
            default:
                break;
        }
        return found;
    }
    /**
     * Exact names first, then plain startsWith prefixes; either step can set true and nothing
     * there resets it. For example com.samsung.knox.sample matches the com.samsung.knox prefix.
     */
    public boolean isKnoxPackage(String packageName) {
        boolean knoxPackage = false;
        switch (packageName) {
            case "com.samsung.android.kgclient":
            case "com.samsung.systemui.bixby2":
            case "com.samsung.klmsagent":
            case "com.android.manageprovisiong":
                knoxPackage = true;
                break;
            default:
                break;
        }

        if (packageName.startsWith("com.samsung.android.knox")) {
            knoxPackage = true;
        } else if (packageName.startsWith("com.knox")) {
            knoxPackage = true;
        } else if (packageName.startsWith("com.sec.enterprise.knox")) {
            knoxPackage = true;
        } else if (packageName.startsWith("com.samsung.knox")) {
            knoxPackage = true;
        }
        // The EMM cloud package decides alone and is not protected in mod or web admin mode
        if (packageName.contains("com.sds.emm.cloud.knox.samsung")) {
            knoxPackage = true;
            if (settings.isMod() || settings.isWebAdmin()) {
                knoxPackage = false;
            }
        }


        return knoxPackage;
    }
    /**
     * Prefix test for the app's own package namespaces; killProcess and isOpenAllowed rely on it
     * to keep those packages out of reach.
     */
    public boolean isProtectedPackage(String packageName) {
        boolean status = false;
        if (packageName.startsWith("com.rrivenllc.sh")) {
            status = true;
        } else if (packageName.startsWith("org.ralrabex.shield")) {
            status = true;
        }
        return status;
    }
    public boolean isValidApp(String appPackage, int type) {
        // Label resolution runs first, so a display label gets the same checks as its package
        // name. An installed package name is checked as it is.
        try {
            appContext.getPackageManager().getApplicationInfo(appPackage, 0);
        } catch (Exception e) {
            // An unknown name that matches no label comes back unchanged and still goes through
            // the checks below.
            appPackage=getPackageNameFromLabel(appPackage);
        }
        try {
            // Each type picks which lists reject, always starting with the protected list: 0 all
            // four lists, 1 protected, system and firmware, 2 protected, system and Knox, 3
            // protected and system, 4 protected only, 5 protected and firmware, 6 protected and
            // Knox. Any other type accepts everything. For example com.android.systemui fails type
            // 1 but passes type 4.
            switch (type) {
                case 0:
                    if (isProtectedPackage(appPackage)) {
                        return false;
                    }
                    if (isSystemPackage(appPackage)) {
                        return false;
                    }
                    if (isKnoxPackage(appPackage)) {
                        return false;
                    }
                    return !isFirmwareUpdatePackage(appPackage);
                case 1:
                    if (isProtectedPackage(appPackage)) {
                        return false;
                    }
                    if (isSystemPackage(appPackage)) {
                        return false;
                    }
                    return !isFirmwareUpdatePackage(appPackage);
                case 2:
                    if (isProtectedPackage(appPackage)) {
                        return false;
                    }
                    if (isSystemPackage(appPackage)) {
                        return false;
                    }
                    return !isKnoxPackage(appPackage);
                case 3:
                    if (isProtectedPackage(appPackage)) {
                        return false;
                    }
                    return !isSystemPackage(appPackage);
                case 4:
                    return !isProtectedPackage(appPackage);
                case 5:
                    if (isProtectedPackage(appPackage)) {
                        return false;
                    }
                    return !isFirmwareUpdatePackage(appPackage);
                case 6:
                    if (isProtectedPackage(appPackage)) {
                        return false;
                    }
                    return !isKnoxPackage(appPackage);

                default:
                    return true;
            }
        } catch (Exception e) {
            logger.logError("shieldx_CommandActions", "validApp: " + e);
        }
        return true;
    }

    /**
     * The setters down to setKnoxScreenCapture each apply one Knox device value, the one called in
     * the body, and return the Knox result, or false without Knox.
     */
    public boolean setKnoxOption(boolean toggle) {
        // Calls setAudioRecordAllowed with the toggle.
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
            genericState = deviceControl.setAudioRecordAllowed(toggle);
        }
        return genericState;
    }
    public boolean setKnoxNfc(boolean toggle) {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
            // Calls setBluetoothAllowed, the same call that setKnoxBluetooth makes.
            genericState = deviceControl.setBluetoothAllowed(toggle);
        }
        return genericState;
    }
    public boolean setKnoxAudio(boolean toggle) {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
            genericState = deviceControl.setPowerSavingModeAllowed(toggle);
        }
        return genericState;
    }
    public boolean setKnoxSms(boolean toggle) {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
            genericState = deviceControl.setStatusBarExpansionAllowed(toggle);
        }
        return genericState;
    }
    public boolean setKnoxUsb(boolean toggle) {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
            genericState = deviceControl.setNonMarketAppsAllowed(toggle);
        }
        return genericState;
    }
    public boolean setKnoxWifi(boolean toggle) {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
            genericState = deviceControl.setGoogleCrashReportAllowed(toggle);
        }
        return genericState;
    }
    public boolean setKnoxCall(boolean toggle) {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
            genericState = deviceControl.setDataSavingAllowed(toggle);
        }
        return genericState;
    }
    public boolean setKnoxMic(boolean toggle) {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
            genericState = deviceControl.setHeadphoneEnabled(toggle);
        }
        return genericState;
    }
    public boolean setKnoxGps(boolean toggle) {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
            genericState = deviceControl.setGoogleAccountsAutoSync(toggle);
        }
        return genericState;
    }
    public boolean setKnoxBluetooth(boolean toggle) {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
            genericState = deviceControl.setBluetoothAllowed(toggle);
        }
        return genericState;
    }
    public boolean setKnoxNetwork(boolean toggle) {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
            genericState = deviceControl.setCellularDataEnabled(toggle);
        }
        return genericState;
    }
    public boolean setKnoxSettings(boolean toggle) {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
            genericState = deviceControl.setClipboardEnabled(toggle);
        }
        return genericState;
    }
    public boolean setKnoxSdCard(boolean toggle) {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
            genericState = deviceControl.setMicrophoneEnabled(toggle);
        }
        return genericState;
    }
    public boolean setKnoxVideo(boolean toggle) {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
            genericState = deviceControl.setVideoRecordAllowed(toggle);
        }
        return genericState;
    }
    public boolean setKnoxVoice(boolean toggle) {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
            genericState = deviceControl.setWallpaperChangeAllowed(toggle);
        }
        return genericState;
    }
    public boolean setKnoxCamera(boolean toggle) {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
            genericState = deviceControl.setCameraEnabled(toggle);
        }
        return genericState;
    }
    public boolean setKnoxSmartCard(boolean toggle) {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
            genericState = deviceControl.setScreenCaptureEnabled(toggle);
        }
        return genericState;
    }
    public boolean setKnoxHotspot(boolean toggle) {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
            genericState = deviceControl.setVpnAllowed(toggle);
        }
        return genericState;
    }
    public boolean setKnoxDevice(boolean toggle) {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
            genericState = deviceControl.setSettingsChangesAllowed(toggle);
        }
        return genericState;
    }
    public boolean setKnoxBrowser(boolean toggle) {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
            genericState = deviceControl.setAirplaneModeAllowed(toggle);
        }
        return genericState;
    }
    public boolean setKnoxBluetoothShare(boolean toggle) {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
            genericState = deviceControl.setClipboardShareAllowed(toggle);
        }
        return genericState;
    }
    public boolean setKnoxSafeMode(boolean toggle) {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
            genericState = deviceControl.setSafeModeAllowed(toggle);
        }
        return genericState;
    }
    public boolean setKnoxFactoryReset(boolean toggle) {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
            genericState = deviceControl.setFactoryResetAllowed(toggle);
        }
        return genericState;
    }
    public boolean setKnoxScreenCapture(boolean toggle) {
        boolean genericState = false;
        if (knoxState.knoxActive) {
            KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
            // Calls setScreenCaptureEnabled, the same call that setKnoxSmartCard makes.
            genericState = deviceControl.setScreenCaptureEnabled(toggle);
        }
        return genericState;
    }
    public boolean setKnoxScreenLock(boolean toggle) {
        try {
            if (knoxState.knoxActive) {
                KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
                // The Knox result is not kept, and the method returns false whether or not this
                // call ran.
                deviceControl.setTetheringEnabled(toggle);
            }
        } catch (SecurityException e) {
            logger.logWarning("shieldx_CommandActions", "SecurityException: " + e);
        }
        return false;
    }

    /**
     * With Knox, returns getOtaUpdateState's value as it is; without Knox, returns 2.
     */
    public int getKnoxStatus() {
        int pass;
        if (knoxState.knoxActive) {
            KnoxDeviceControl policyManager = new KnoxDeviceControl(appContext);
            pass = policyManager.getOtaUpdateState();
        } else {
            pass = 2;
        }
        return pass;
    }

    public boolean setAppRestricted(String appPackage, int restriction) {
        boolean restricted = false;
        if (knoxState.knoxActive) {
            // Only protected packages are refused (type 4). isValidApp may resolve a label
            // internally, but setUpdatesAllowed receives the original string.
            if (isValidApp(appPackage, 4)) {
                boolean val = false;
                // restriction 0 allows updates and any other value blocks them, so 3 gives
                // setUpdatesAllowed(package, false).
                if (restriction == 0) {
                    val = true;
                }
                if (knoxHelper == null) {
                    knoxHelper = new KnoxAppManager(appContext);
                }
                restricted = knoxHelper.setUpdatesAllowed(appPackage, val);
            }
        }
        return restricted;
    }
    public void resetPassword() {
        try {
            // Both branches can run in one call. Each createTestBytes call makes and stores a new
            // token, so when both run the stored key belongs to the second, device-owner
            // registration.
            if (knoxState.checkApiLevel(27)) {
                EnterpriseDeviceManager.getInstance(appContext).getBasePasswordPolicy()
                        .setResetPasswordToken(new ComponentName(appContext, AdminReceiver.class), createTestBytes());
            }
            if (settings.isOwner()) {
                // setResetPasswordToken needs API level 26 (Android O) or later, hence the version
                // check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    DevicePolicyManager dpm = (DevicePolicyManager) appContext.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                    ((KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE)).createConfirmDeviceCredentialIntent(null, null);
                    if (dpm != null) {
                        dpm.setResetPasswordToken(AdminReceiver.getAdminComponent(appContext), createTestBytes());
                    }
                }
            }

        } catch (SecurityException e) {
            // Only SecurityException is caught; other exceptions reach the caller.
            logger.logWarning("shieldx_CommandActions", "SecurityException: " + e);
        }
    }
    public boolean setWifiAllowed(boolean toggle) {
        logger.logDebug("shieldx_CommandActions", "AllowWifi Clicked");
        if (knoxState.knoxActive) {
            KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
            // Knox only: returns setWifiAllowed's result. Without Knox false is returned after a
            // debug log.
            return deviceControl.setWifiAllowed(toggle);
        }
        logger.logDebug("shieldx_CommandActions","No knox");
        return false;
    }
    public void updateAppTable(NetworkUtils.ResponseCallback callback, boolean forced) {
        try {
            // Only every fifth app open unless forced
            if ((settings.getAppOpen() % 5 == 0 || forced)) {
                NetworkUtils networkUtils = new NetworkUtils(appContext.getApplicationContext(), callback);
                networkUtils.addParam("username", settings.getUsername());
                networkUtils.addParam("t", "appdescription");
                networkUtils.addParam("did", settings.getDeviceId());
                // The model parameter is added only when the stored model reads "Unknown".
                if (settings.readString("model").equals("Unknown")) {
                    networkUtils.addParam("model", Build.MODEL);
                }
                String url = networkUtils.getBaseUrl() + "/update/table.php";
                // The response goes to the callback passed in; this method returns before it
                // arrives.
                networkUtils.fetch(url, true);
            } else {
                logger.logDebug("shieldx_CommandActions", "NO Table update, Force: " + forced + " Open %5 = " + settings.getAppOpen() % 5);
            }
        } catch (Exception e) {
            logger.logException("shieldx_CommandActions", "tableUpdate", e);
        }
    }
    public boolean uninstallApp(String appPackage) {
        if (knoxState.knoxActive) {
            if (knoxHelper == null) {
                knoxHelper = new KnoxAppManager(appContext);
            }
            // Knox uninstalls through uninstallApp with false as the second argument and returns
            // its result.
            return knoxHelper.uninstallApp(appPackage, false);
        } else if (settings.isRoot()) {
            try {
                String output = ShellUtils.runCommand("pm uninstall " + shellQuote(appPackage), true);
                // Root success is a case-insensitive match on "success" in pm's output.
                return output.toLowerCase().contains("success");
            } catch (Exception e) {
                logger.logException("shieldx_CommandActions", "uninstallApp", e);
            }
        } else {
            try {
                Uri packageUri = Uri.fromParts("package", appPackage, null);
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Opens the system uninstall dialog; true only means the dialog was started, not
                // that the app was removed.
                appContext.startActivity(uninstallIntent);
                return true;
            } catch (Exception e) {
                logger.logException("shieldx_CommandActions", "uninstallApp", e);
            }
        }
        return false;
    }
    public Intent getAppDetailsIntent(String appPackage) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // NEW_TASK lets the caller start this intent from a non-activity context. The intent is
        // built here and not started.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.parse("package:" + appPackage);
        intent.setData(uri);
        return intent;
    }
    public void copyInstallApk(String appPackage) {
        Trace apkTrace = FirebasePerformance.startTrace("copyInstallApk");
        // Unknown packages give "" from getApkPath; new File("") has an empty name, so the install
        // below is skipped.
        String path = getApkPath(appPackage,appContext);
        File file = new File(path);
        if (!file.getName().equals("")) {
            try {
                // The package's installed APK path (publicSourceDir) is passed to installApk
                // unchanged, which serves it through the FileProvider.
                installApk(file, appContext);
            } catch (Exception e) {
                logger.logError("shieldx_CommandActions", "copyInstallApk: " + e.toString());
            }
        }
        apkTrace.stop();
    }
    public boolean setIntSetting(String value, String setting) {
        try {
            // Non-numeric text makes parseInt throw NumberFormatException, which is logged and
            // gives false. For example "12" stores 12 and returns true when 12 is read back.
            int val = Integer.parseInt(value);
            settings.writeInt(val, setting);
            return settings.readInt(setting) == val;
        } catch (Exception e) {
            logger.logException("shieldx_CommandActions", "setInt", e);
        }
        return false;
    }
    public boolean setAppPermission(String appPackage, String permission, boolean grant) {
        boolean result = false;
        if (knoxState.knoxActive) {
            if (knoxHelper == null) {
                knoxHelper = new KnoxAppManager(appContext);
            }

            List<String> permissions = new ArrayList<>();
            permissions.add(permission);

            if (grant) {
                // Grant applies type 1 and checks the type 1 list read back afterwards; revoke
                // applies type 2 and checks the type 2 list. Success means the permission appears
                // in that list.
                knoxHelper.applyRuntimePermissions(appPackage, permissions, 1);
                List list = getRuntimePermissions(appPackage, 1);
                result = isPermissionDisabled(list, permission);

            } else {
                knoxHelper.applyRuntimePermissions(appPackage, permissions, 2);
                List list = getRuntimePermissions(appPackage, 2);
                result = isPermissionDisabled(list, permission);
            }
            logger.logDebug("shieldx_CommandActions", "Knox result: " + result);

        }
        // When the Knox check fails or Knox is off, a device owner tries setPermissionGrant as a
        // second attempt, so one request can reach both channels.
        if (!result) {
            if (settings.isOwner()) {
                AppManager appManager = new AppManager(appContext);
                result = appManager.setPermissionGrant(appPackage, permission, grant);
                logger.logDebug("shieldx_CommandActions", "Owner result: " + result);
            }
        }
        return result;
    }

    public String getApkPath(String packageName, Context context) {
        String path;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            // publicSourceDir is the path of the installed base APK that other apps can read.
            path = applicationInfo.publicSourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            // Logs through android.util.Log directly, and the empty path tells callers the package
            // was not found.
            Log.e("shieldx_CommandActions","apkPath:"+ e);
            path = "";
        }
        return path;
    }

    public boolean resetDevice(){
        try {
            if (knoxState.knoxActive) {
                // On Knox this requests a full data wipe of the device. The method returns false
                // whether or not the call ran, and only SecurityException is caught.
                new KnoxDeviceControl(appContext).wipeData();
            }
        } catch (SecurityException e) {
            logger.logWarning("shieldx_CommandActions", "SecurityException: " + e);
        }
        return false;
    }

    public boolean logout(boolean all) {
        // The logged-in flag is cleared first; the username is then read for the log, and the
        // extra flags are cleared only for a full logout.
        settings.setLoggedIn(false);
        logger.logContentSelection("logout", settings.getUsername(), String.valueOf(all));
        if (all) {
            settings.setEnableBioAuth(false);
            settings.writeString("-", "offlineLogin");
        }
        // True is returned in every case.
        return true;
    }
    public boolean setSecureCharging(String status) {
        try {
            if (knoxState.knoxActive) {
                KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
                // Only "1" turns secure charging on, by turning USB access off; any other string
                // turns USB access back on. The stored flag changes only when the device call
                // reports success.
                if (status.equalsIgnoreCase("1")) {
                    if (deviceControl.configureUsbAccess(false)) {
                        settings.setSecureCharging(true);
                        return true;
                    }
                } else {
                    if (deviceControl.configureUsbAccess(true)) {
                        settings.setSecureCharging(false);
                        return true;
                    }
                }

            }
            // Also reached when the Knox call returned false, so a device owner gets a second try
            // through setUsbDataSignaling.
            if (settings.isOwner()) {
                DeviceManager deviceManager = new DeviceManager(appContext);
                if (status.equalsIgnoreCase("1")) {
                    if (deviceManager.setUsbDataSignaling(false)) {
                        settings.setSecureCharging(true);
                        return true;
                    }
                } else {
                    if (deviceManager.setUsbDataSignaling(true)) {
                        settings.setSecureCharging(false);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            logger.logException("shieldx_CommandActions", "setSecureCharging", e);
        }
        return false;
    }
    public boolean allowAppUpdates(String appPackage, boolean status) {
        try {
            if (knoxState.knoxActive) {
                if (knoxHelper == null) {
                    knoxHelper = new KnoxAppManager(appContext);
                }
                // Passes status straight to Knox setUpdatesAllowed, unlike setAppRestricted which
                // turns an integer into the flag and checks the package first.
                return knoxHelper.setUpdatesAllowed(appPackage, status);
            }
        } catch (Exception e) {
            logger.logException("shieldx_CommandActions", "allowAppUpdates", e);
        }
        return false;
    }
    public boolean setAppAllowed(String message, String appPackage) {
        boolean change = false;
        if (knoxState.knoxActive) {
            if (knoxHelper == null) {
                knoxHelper = new KnoxAppManager(appContext);
            }
            // "enable" in any letter case adds the package to the force-stop blacklist; every
            // other message removes it. Both paths return Knox's result.
            if (message.equalsIgnoreCase("enable")) {
                change = knoxHelper.addToForceStopBlackList(appPackage);

            } else {
                change = knoxHelper.removeFromForceStopBlackList(appPackage);
            }
        }
        return change;
    }
    public boolean lockScreen() {
        // Gated on the stored Admin flag, not on a live admin check. lockNow throws
        // SecurityException when the app is not an active admin, which is logged and gives false.
        boolean canAction = settings.readBoolean("Admin");
        if (canAction) {
            DevicePolicyManager manager = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            try {
                manager.lockNow();
                return true;
            } catch (Exception e) {
                logger.logException("shieldx_CommandActions", "Lockscreen", e);
            }
        }
        return false;
    }
    public boolean canPerformActions() {
        try {
            // In ELM mode the stored admin flag decides; otherwise root mode is enough, and
            // failing that the device-owner flag decides.
            if (settings.isElm()) {
                return settings.isAdmin();
            } else if (settings.isRoot()) {
                return true;
            } else {
                return settings.isOwner();
            }
        } catch (Exception e) {
            LogHelper.logException("shieldx_CommandActions", "canActions", e);
        }
        return false;
    }
    public boolean killProcess(String appPackage) {
        logger.logContentSelection("killProcess", appPackage, "function");
        // Packages whose name contains this string are left running and false is returned.
        if (!appPackage.contains("com.rrivenllc.shieldx")) {
            if (knoxState.knoxActive) {
                if (knoxHelper == null) {
                    knoxHelper = new KnoxAppManager(appContext);
                }
                return knoxHelper.stopApp(appPackage);
            } else if (settings.isRoot()) {
                // The result of force-stop is not read; success is judged by the pidof check that
                // follows.
                ShellUtils.runCommand("am force-stop " + shellQuote(appPackage), true);
                // pidof fails once no process of the package is left, and "stopped" is printed.
                String output = ShellUtils.runCommand("pidof " + shellQuote(appPackage) + " || echo stopped",true);
                return output.contains("stopped");
            } else if (settings.isOwner()) {
                // killBackgroundProcesses only ends background processes, and true is returned
                // once the call is made.
                ActivityManager mActivityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
                if (mActivityManager != null) {
                    mActivityManager.killBackgroundProcesses(appPackage);
                    return true;
                } else {
                    logger.logError("shieldx_CommandActions", "Can't Kill Process");
                }
            }
        }
        return false;
    }
    public boolean startApp(String appPackage) {
        try {
            logger.logContentSelection("startApp", appPackage, "function");
            // When checkApiLevel(7) passes, Knox starts the app and its result is returned;
            // otherwise the package's launch intent is used.
            if (knoxState.checkApiLevel(7)) {
                if (knoxHelper == null) {
                    knoxHelper = new KnoxAppManager(appContext);
                }
                return knoxHelper.startApp(appPackage);
            }
            Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(appPackage);
            // A package without a launcher activity gives a null intent, and startActivity then
            // throws; the generic catch logs it and false is returned.
            appContext.startActivity(launchIntent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            logger.logDebug("shieldx_CommandActions", "Start App: " + e);
        } catch (Exception e) {
            logger.logException("shieldx_CommandActions", "startApp", e);
        }
        return false;
    }
    public boolean startAppActivity(String appPackage, String className) {
        // Built on every call, even when Knox is off and it goes unused.
        KnoxAppManager knoxAppManager = new KnoxAppManager(appContext);
        logger.logContentSelection("startApp", className, "function");
        boolean started;
        if (knoxState.knoxActive) {
            started = knoxAppManager.startAppWithArgs(appPackage, className);
        } else {
            started = false;
        }
        // Without Knox, try the activity and then the launch intent directly
        if (!started) {
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setComponent(new ComponentName(appPackage, className));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                logger.logDebug("shieldx_CommandActions", "comName: " + appPackage + " clsName: " + className);
                appContext.startActivity(intent);
            } catch (ActivityNotFoundException | SecurityException e) {
                logger.logDebug("shieldx_CommandActions", "Start App: " + e);
            } catch (Exception e) {
                logger.logException("shieldx_CommandActions", "startApp2", e);
            }
            try {
                Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(appPackage);
                if (launchIntent != null) {
                    appContext.startActivity(launchIntent);
                }
            } catch (ActivityNotFoundException | SecurityException e) {
                logger.logDebug("shieldx_CommandActions", "Start App: " + e);
            } catch (Exception e) {
                logger.logException("shieldx_CommandActions", "startApp", e);
            }
        }
        // Only the Knox attempt sets this result, so false can come back after one of the fallback
        // starts succeeded.
        return started;
    }
    public boolean stopApp(String appPackage) {
        logger.logContentSelection("stopApp", appPackage, "function");
        // Knox stopApp when active. Otherwise killProcess runs its own checks, and with Knox off
        // it tries root and then device owner.
        if (knoxState.knoxActive) {
            if (knoxHelper == null) {
                knoxHelper = new KnoxAppManager(appContext);
            }
            return knoxHelper.stopApp(appPackage);
        }
        return killProcess(appPackage);
    }
    public boolean setComponentStateFromString(String appPackage, String className, String status) {
        try {
            logger.logContentSelection("setComponentState", className, String.valueOf(status));
            // The text goes through utils.parseBoolean before the state is applied.
            boolean requestedState = utils.parseBoolean(status);
            logger.logDebug("shieldx_CommandActions", "Requested status String: " + status + " Resulting boolean: " + requestedState);
            ComponentName component = new ComponentName(appPackage, className);
            return setComponentState(component, requestedState);
        } catch (Exception e) {
            logger.logException("shieldx_CommandActions", "setCompState String", e);
        }
        return false;
    }
    public boolean disableComponent(ComponentName component) {
        boolean result = false;
        // Knox only; without Knox false is returned and the component is untouched.
        if (knoxState.knoxActive) {
            if (knoxHelper == null) {
                knoxHelper = new KnoxAppManager(appContext);
            }
            result = knoxHelper.disableComponent(component);
        }
        return result;
    }
    /**
     * The Knox path returns the opposite of isCameraEnabled. Passing null to getCameraDisabled asks
     * whether any active admin has disabled the camera, not only this one.
     */
    public boolean isCameraDisabled() {
        try {
            if (knoxState.knoxActive) {
                KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
                return !deviceControl.isCameraEnabled();
            } else if (settings.isOwner()) {
                DevicePolicyManager dpm = (DevicePolicyManager) appContext.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                return dpm.getCameraDisabled(null);
            }
        } catch (SecurityException e) {
            logger.logWarning("shieldx_CommandActions", "SecurityException: " + e);
        }
        return false;
    }
    /**
     * Knox setCameraEnabled gets the opposite of the argument; setCameraDisabled gets it under the
     * device-owner component.
     */
    public boolean setCameraDisabled(boolean disabled) {
        try {
            if (knoxState.knoxActive) {
                KnoxDeviceControl deviceManager = new KnoxDeviceControl(appContext);
                return deviceManager.setCameraEnabled(!disabled);
            } else if (settings.isOwner()) {
                DevicePolicyManager dpm = (DevicePolicyManager) appContext.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName componentName = new ComponentName(appContext, AdminReceiver.class);
                // DevicePolicyManager.setCameraDisabled returns nothing, so this branch reports
                // false even after the call succeeds.
                dpm.setCameraDisabled(componentName, disabled);
            }
        } catch (SecurityException e) {
            logger.logWarning("shieldx_CommandActions", "SecurityException: " + e);
        }
        return false;
    }

    /**
     * Knox sets the component state through a private KnoxAppManager. Root runs pm on the
     * flattened "package/class" name, for example com.a/com.a.Main. Any other mode gives false.
     */
    public boolean setComponentState(ComponentName componentName, boolean state) {
        logger.logDebug("shieldx_CommandActions", "CompState: " + componentName.toString());
        if (knoxState.knoxActive) {
            KnoxAppManager knoxAppManager = new KnoxAppManager(appContext);
            if (state) {
                logger.logDebug("shieldx_CommandActions", "About to Enable Comp");
                return knoxAppManager.setComponentState(componentName, true);
            } else {
                logger.logDebug("shieldx_CommandActions", "About to Disable Comp");
                return knoxAppManager.setComponentState(componentName, false);
            }
        } else if (settings.isRoot()) {
            if (state) {
                // As in setAppState, success is judged by "enabled" or "disabled" in pm's text
                // output.
                String test=ShellUtils.runCommand("pm enable " + shellQuote(componentName.flattenToString()),true);
                return test.contains("enabled");
            } else {
                String test=ShellUtils.runCommand("pm disable " + shellQuote(componentName.flattenToString()),true);
                return test.contains("disabled");
            }
        } else {
            return false;
        }
    }
    public boolean isComponentEnabled(String appPackage, String className) {
        final PackageManager packageManager = appContext.getPackageManager();
        try {
            final ComponentName component = new ComponentName(appPackage, className);
            final int status = packageManager.getComponentEnabledSetting(component);
            // DEFAULT counts as enabled here, since it defers to the manifest, which is most often
            // enabled.
            if ((status == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)|| (status == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)) {
                return true;
            } else if ((status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)
                    || (status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED)) {
                return false;
            } else if (status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
                // DISABLED_UNTIL_USED counts as enabled.
                return true;
            } else {
                // Fall back to the component's manifest state
                try {
                    // Reached for any status value not listed above. GET_DISABLED_COMPONENTS makes
                    // disabled components show up in the package info too.
                    PackageInfo packageInfo = packageManager.getPackageInfo(appPackage, PackageManager.GET_ACTIVITIES
                            | PackageManager.GET_RECEIVERS
                            | PackageManager.GET_SERVICES
                            | PackageManager.GET_PROVIDERS
                            | PackageManager.GET_DISABLED_COMPONENTS);
                    List<ComponentInfo> components = new ArrayList<>();
                    if (packageInfo.activities != null) {
                        Collections.addAll(components, packageInfo.activities);
                    }
                    if (packageInfo.services != null) {
                        Collections.addAll(components, packageInfo.services);
                    }
                    if (packageInfo.providers != null) {
                        Collections.addAll(components, packageInfo.providers);
                    }
                    for (ComponentInfo componentInfo : components) {
                        if (componentInfo.name.equals(className)) {
                            return componentInfo.isEnabled();
                        }
                    }
                    // A class name that matches no listed component counts as disabled.
                    return false;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }
        } catch (IllegalArgumentException exception) {
            logger.logWarning("shieldx_CommandActions", "Not a valid component: " + exception);
            // An IllegalArgumentException, for example from an unknown component, is logged and
            // the component counts as enabled.
            return true;
        }
    }
    /**
     * Knox mode is read from settings.isKnoxValid() here, not from knoxState.knoxActive as
     * elsewhere. In Knox mode the argument is passed straight to setOtaUpgradeAllowed. Otherwise
     * true enables and false disables every allowed package. The loop stops at the first failure,
     * and packages already changed stay changed.
     */
    public boolean toggleShield(boolean yesno) {
        if (settings.isKnoxValid()) {
            KnoxDeviceControl deviceControl = new KnoxDeviceControl(appContext);
            logger.logDebug("shieldx_CommandActions", "shieldToggle in Knox area");
            boolean result = deviceControl.setOtaUpgradeAllowed(yesno);
            try {
                // A 250 ms pause follows the Knox call before the result is returned; an interrupt
                // during it becomes a RuntimeException.
                Thread.sleep(250);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return result;
        } else {
            try {
                logger.logDebug("shieldx_CommandActions", "shieldToggle no Knox");
                // true enables every allowed package with "1"; false disables each with "0", which
                // first passes isValidApp type 1, so a protected, system or firmware package stops
                // the loop with false.
                ArrayList<String> appList = utils.getAllowedPackages();
                boolean didIt = true;
                if (yesno) {
                    for (int i = 0; i < appList.size(); i++) {
                        didIt = setAppEnabled(appList.get(i), "1");
                        if (!didIt) {
                            logger.logDebug("shieldx_CommandActions", appList.get(i) + " Not Disabled");
                            return false;
                        }
                    }

                } else {
                    for (int i = 0; i < appList.size(); i++) {
                        didIt = setAppEnabled(appList.get(i), "0");
                        if (!didIt) {
                            logger.logDebug("shieldx_CommandActions", appList.get(i) + " Not Enabled");
                            return false;
                        }
                    }
                }
                return true;
            } catch (Exception e) {
                LogHelper.logException("shieldx_CommandActions", "shieldtoggle", e);
            }
            return false;
        }
    }
    public boolean setAppEnabled(String appPackage, String message) {
        // "1" enables without further checks. "0" disables only packages that pass isValidApp type
        // 1. Any other message returns false and changes nothing.
        if (message.equals("1")) {
            return setAppState(appPackage, true);
        } else if (message.equals("0")) {
            if (isValidApp(appPackage, 1)) {
                return setAppState(appPackage, false);
            } else {

                return false;
            }
        }
        return false;
    }

    public boolean fixKnox() {
        try {
            // Runs the same disable loop as toggleShield(false) without its Knox branch, stopping
            // at the first package that fails and leaving earlier packages disabled.
            ArrayList<String> appList = utils.getAllowedPackages();
            boolean didIt = true;
            for (int i = 0; i < appList.size(); i++) {
                didIt = setAppEnabled(appList.get(i), "0");
                if (!didIt) {
                    logger.logDebug("shieldx_CommandActions", appList.get(i) + " Not Enabled");
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            LogHelper.logException("shieldx_CommandActions", "fixKnox", e);
        }
        return false;
    }
    public boolean setKnoxPolicy(String name, String host, String userName, String password, String key, String domain, List dnsServer) {
        // Knox only: creates an L2TP VPN profile from the given fields and returns Knox's result.
        if (knoxState.knoxActive) {
            KnoxVpn knoxVpn = new KnoxVpn(appContext);
            return knoxVpn.createL2tpVpn(name, host, userName, password, key, domain, dnsServer);
        }
        return false;
    }
    public boolean setKnoxSecurity(String name, String host, String userName, String password, List dnsServers) {
        // Knox only: creates a PPTP VPN profile from the given fields and returns Knox's result.
        if (knoxState.knoxActive) {
            KnoxVpn knoxVpn = new KnoxVpn(appContext);
            return knoxVpn.createPptpVpn(name, host, userName, password, dnsServers);
        }
        return false;
    }
}

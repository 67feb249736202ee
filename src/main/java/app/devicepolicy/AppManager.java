/*
 * Wraps DevicePolicyManager calls made as the admin component from BaseManager. It hides and
 * unhides packages, sets permission grant states, blocks uninstalls, enables backup, clears app
 * data and lifts user-related restrictions. When the stored preferences say Knox is valid, it also
 * turns on the Knox multi-user settings. A SecurityException from hiding or unhiding makes
 * refreshOwnerState re-read device-owner status into AppPrefs. Most failures are logged and
 * reported as false rather than thrown.
 */
package app.devicepolicy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.UserManager;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.multiuser.MultiUserManager;

import java.util.List;

import org.ralrabex.shield.utils.AppPrefs;
import org.ralrabex.shield.utils.LogHelper;
import org.ralrabex.shield.utils.ShieldLogger;

/**
 * Class providing application management methods
 */

public class AppManager extends BaseManager {
    /**
     * Holds the context exactly as passed to the constructor, while BaseManager keeps the
     * application context. The admin component and the system services in this class are resolved
     * through this one.
     */
    private final Context context2;
    private final ShieldLogger logger2;
    /**
     * Fetched once in the constructor and stays null if that lookup throws. isAppHidden,
     * disableApp, enableApp, refreshOwnerState and wipeAppData use this field, while the other
     * methods look the service up again.
     */
    DevicePolicyManager devicePolicyManager;
    PackageManager packageManager;

    public AppManager(Context context) {
        super(context);
        logger2 = new ShieldLogger(context);
        this.context2 = context;
        // A failure while fetching services is only logged, so the object is still built even when
        // these fields are left null.
        try {
            devicePolicyManager = getDevicePolicyManager(context);
            packageManager = context.getPackageManager();
        } catch (Exception e) {
            LogHelper.logException("shieldx_v3_AppMgmt", "Class Init", e);
        }
    }

    /**
     * Only on API 26 (O) and up does this turn on the backup service and record "BackupEnabled" as
     * true; below O nothing is changed or written. The preference is written only after the
     * service call returns, so a throwing call leaves the stored flag untouched and is logged
     * silently.
     */
    public void allowBackup(AppPrefs preferences) {
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context2.getSystemService(Context.DEVICE_POLICY_SERVICE);
                mDevicePolicyManager.setBackupServiceEnabled(getAdminComponent(context2), true);
                preferences.writeBoolean(true, "BackupEnabled");
            }
        } catch (Exception e) {
            logger2.logErrorSilently("shieldx_v3_AppMgmt", "allowUser Backup: " + e);
        }
    }

    /**
     * allow adding Users.
     *
     */
    public void allowMultiUser(AppPrefs preferences) {
        // The method runs in two independent phases. In this framework phase, any exception stops
        // the remaining restriction clears and is logged silently. The Knox phase below still runs
        // afterwards.
        try {

            // Passing null permits every input method, removing any allow-list before the
            // restrictions are cleared.
            permitInputMethods(null);
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context2.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Restrictions are cleared only when this app is the device owner; otherwise this
            // phase does nothing. The null check covers getSystemService returning no service.
            if (devicePolicyManager != null && devicePolicyManager.isDeviceOwnerApp(context2.getPackageName())) {
                devicePolicyManager.clearUserRestriction(getAdminComponent(context2), UserManager.DISALLOW_ADD_USER);
                logger2.logInfo("shieldx_v3_AppMgmt", "After: Add user");
                devicePolicyManager.clearUserRestriction(getAdminComponent(context2), UserManager.DISALLOW_MODIFY_ACCOUNTS);
                logger2.logInfo("shieldx_v3_AppMgmt", "After Modify Accounts");
                devicePolicyManager.clearUserRestriction(getAdminComponent(context2), UserManager.DISALLOW_REMOVE_USER);
                logger2.logInfo("shieldx_v3_AppMgmt", "After Disalow remove user");
                // The managed-profile restrictions are cleared only on API 26 and up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    devicePolicyManager.clearUserRestriction(
                            getAdminComponent(context2),
                            UserManager.DISALLOW_REMOVE_MANAGED_PROFILE);
                    logger2.logInfo("shieldx_v3_AppMgmt", "After Disalow remove managed user");
                    devicePolicyManager.clearUserRestriction(
                            getAdminComponent(context2),
                            UserManager.DISALLOW_ADD_MANAGED_PROFILE);
                    logger2.logInfo("shieldx_v3_AppMgmt", "After Disalow add managed user");
                }
                // On API 24 and up, reads back this admin's restriction bundle to log whether
                // DISALLOW_ADD_USER is still set. The default of false makes an absent key read as
                // cleared.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (devicePolicyManager.getUserRestrictions(getAdminComponent(context2)).getBoolean(UserManager.DISALLOW_ADD_USER, false)) {
                        logger2.logInfo("shieldx_v3_AppMgmt", "Cannot add user. DISALLOW_ADD_USER is enabled.");
                    } else {
                        logger2.logInfo("shieldx_v3_AppMgmt", "DISALLOW_ADD_USER: Disabled");
                    }
                }
            }
        } catch (Exception e) {
            logger2.logErrorSilently("shieldx_v3_AppMgmt", e.toString());
        }

        // Runs whether or not the framework phase succeeded, gated only by the stored Knox
        // validity flag.
        if (preferences.isKnoxValid()) {
            //// MULTI USER ////
            Context applicationContext = context2.getApplicationContext();
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(applicationContext);
            MultiUserManager multiUserManager = edm.getMultiUserManager();

            //Allow user creation
            try {
                // Each Knox setting is checked first and changed only when it is currently
                // disallowed. Each has its own try, so a SecurityException or
                // UnsupportedOperationException on one still lets the next be tried. Other
                // exception types are not caught in this phase and leave the method.
                if (!multiUserManager.isUserCreationAllowed()) {
                    multiUserManager.allowUserCreation(true);
                    logger2.logInfo("shieldx_v3_AppMgmt", "User Creation NOW enabled");
                } else {
                    logger2.logInfo("shieldx_v3_AppMgmt", "User Creation is Already enabled");
                }
            } catch (SecurityException e) {
                logger2.logError("shieldx_v3_AppMgmt", " User Creation: Security Permission Exception: " + e);
            } catch (UnsupportedOperationException e) {
                logger2.logError("shieldx_v3_AppMgmt", "User Creation: Unsupported Exception: " + e);
            }


            //Allow multiple users
            try {
                if (!multiUserManager.multipleUsersAllowed()) {
                    multiUserManager.allowMultipleUsers(true);
                    logger2.logInfo("shieldx_v3_AppMgmt", "Multiple Users NOW enabled");
                } else {
                    logger2.logInfo("shieldx_v3_AppMgmt", "Multiple Users are Already enabled");
                }
            } catch (SecurityException | UnsupportedOperationException e) {
                logger2.logError("shieldx_v3_AppMgmt", "Multiple Users: Security Permission Exception: " + e);
            }

            //Allow User Removal
            try {
                if (!multiUserManager.isUserRemovalAllowed()) {
                    multiUserManager.allowUserRemoval(true);
                    logger2.logInfo("shieldx_v3_AppMgmt", "User Removal NOW enabled");
                } else {
                    logger2.logInfo("shieldx_v3_AppMgmt", "User Removal are Already enabled");
                }
            } catch (SecurityException | UnsupportedOperationException e) {
                logger2.logErrorSilently("shieldx_v3_AppMgmt", "User Removal: Security Permission Exception: " + e);
            }
        }
    }

    /**
     * De registers the app as Ownder Of the Device.
     */
    public void clearDeviceOwner() {
        // No try here, so any exception from the service, including a null service, reaches the
        // caller. The package name comes from the application context.
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context2.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDevicePolicyManager.clearDeviceOwnerApp(context2.getApplicationContext().getPackageName());
    }

    /**
     * Static, so it can be used without an instance. It returns whatever getSystemService gives.
     */
    public static DevicePolicyManager getDevicePolicyManager(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Checks if APK is Hidden or not.
     *
     * @param apkPackageName Package name of the Apk to check.
     */
    public boolean isAppHidden(String apkPackageName) {
        boolean isApkHidden;
        try {
            // A SecurityException is turned into "not hidden": the stored owner flag is refreshed
            // and false is returned. Other exceptions propagate to the caller.
            isApkHidden = devicePolicyManager.isApplicationHidden(getAdminComponent(context2), apkPackageName);
        } catch (SecurityException se) {
            logger2.logInfo("shieldx_v3_AppMgmt", "Not the Owner Bob");
            refreshOwnerState();
            isApkHidden = false;
        }
        return isApkHidden;
    }

    /**
     * Re-reads whether this app is device owner and stores the answer through a new AppPrefs
     * instance. Any failure, including a null service, is only logged.
     */
    private void refreshOwnerState() {
        try {
            new AppPrefs(context2).setOwner(devicePolicyManager.isDeviceOwnerApp(context2.getPackageName()));
        } catch (Exception e) {
            logger2.logException("shieldx_v3_AppMgmt", "checkOwner", e);
        }
    }

    /**
     * Disables APK for the owner of the device.
     *
     * @param apkPackageName Package name of the Apk to disable.
     */
    public boolean disableApp(String apkPackageName) {
        try {
            // An already hidden package counts as success without calling setApplicationHidden.
            // For example: hidden gives true at once; not hidden and setApplicationHidden
            // returning true gives true; returning false or throwing falls through to the error
            // log and false. A SecurityException inside isAppHidden returns false there, so this
            // then tries to hide the package.
            if (isAppHidden(apkPackageName)) {
                logger2.logDebug("shieldx_v3_AppMgmt", "Owner Package: " + apkPackageName + "State: Already Disabled");
                return true;
            } else if (devicePolicyManager.setApplicationHidden(getAdminComponent(context2), apkPackageName, true)) {
                logger2.logDebug("shieldx_v3_AppMgmt", "Owner Package: " + apkPackageName + "State: Disabled");
                return true;
            }

        } catch (SecurityException se) {
            // A SecurityException reaching this point comes from setApplicationHidden, and the
            // stored owner flag is refreshed before false is returned.
            logger2.logWarning("shieldx_v3_AppMgmt", "ownerEnabledComName: " + se);
            refreshOwnerState();
        } catch (Exception e) {
            logger2.logException("shieldx_v3_AppMgmt", "ownerDisableComName", e);
        }
        logger2.logDebug("shieldx_v3_AppMgmt", "Owner Package: " + apkPackageName + "State error: Still Enabled");
        return false;
    }

    /**
     * Enables APK for the owner of the device.
     *
     * @param apkPackageName Package name of the Apk to enable.
     */

    public boolean enableApp(String apkPackageName) {
        try {
            // This mirrors disableApp with the checks inverted. Because isAppHidden answers false
            // after a SecurityException, that case returns true here with no change made.
            if (!isAppHidden(apkPackageName)) {
                logger2.logDebug("shieldx_v3_AppMgmt", "Owner Package: " + apkPackageName + "State: Already Enabled");
                return true;
            } else if (devicePolicyManager.setApplicationHidden(getAdminComponent(context2), apkPackageName, false)) {
                logger2.logDebug("shieldx_v3_AppMgmt", "Owner Package: " + apkPackageName + "State: Enabled");
                return true;
            }
        } catch (SecurityException se) {
            logger2.logWarning("shieldx_v3_AppMgmt", "ownerEnabledComName: " + se);
            refreshOwnerState();
        } catch (Exception e) {
            logger2.logException("shieldx_v3_AppMgmt", "ownerEnableComName", e);
        }
        logger2.logDebug("shieldx_v3_AppMgmt", "Owner Package: " + apkPackageName + "State error: Still Disabled");
        return false;
    }

    /**
     * Method to grant permission for the given app.
     *
     * @param packageName Application Package Name.
     * @param permission  Specific permission that needs to be granted.
     * @param grant       boolean value indicating whether to grant or deny.
     */
    public boolean setPermissionGrant(String packageName, String permission, boolean grant) {
        // Maps the flag onto one of two grant states, so this method can only grant or deny, never
        // reset to the default state.
        int grantResult = grant ? DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED : DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED;

        try {
            ComponentName adminComponent = getAdminComponent(context2);
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context2.getSystemService(Context.DEVICE_POLICY_SERVICE);

            // Returns the framework's own result. Any exception, such as one from a caller that is
            // not an owner or profile owner, is logged and reported as false.
            return devicePolicyManager.setPermissionGrantState(adminComponent, packageName, permission, grantResult);
        } catch (Exception e) {
            logger2.logException("shieldx_v3_AppMgmt", "setPermissionGrantState", e);
        }
        return false;
    }



    /**
     * @param nullablePackages Permitted input method packages, or null to permit all.
     */
    protected void permitInputMethods(List nullablePackages) {
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context2.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // No try here, so exceptions reach the caller; in allowMultiUser that is the surrounding
        // try block.
        mDevicePolicyManager.setPermittedInputMethods(getAdminComponent(context2), nullablePackages);
    }

    /**
     * Blocks or unblocks the uninstall for the given application.
     *
     * @param apkPackageName Package name of the Apk to block uninstall.
     */

    public boolean setUninstallBlocked(String apkPackageName, boolean blockUninstall) {
        try {
            ComponentName adminComponent = getAdminComponent(context2);
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager)
                    context2.getSystemService(Context.DEVICE_POLICY_SERVICE);
            devicePolicyManager.setUninstallBlocked(adminComponent, apkPackageName, blockUninstall);
            // Reads the state back after setting it, so the result reflects what the framework
            // actually holds.
            boolean isBlocked = devicePolicyManager.isUninstallBlocked(adminComponent, apkPackageName);
            logger2.logDebug("shieldx_v3_AppMgmt", "setUninstallBlocked: " + apkPackageName + " result: " + isBlocked);

            // True only when the read-back matches the request. For example, blockUninstall=true
            // with isBlocked=true gives true, while blockUninstall=false with isBlocked still true
            // gives false.
            if (blockUninstall && isBlocked || !blockUninstall && !isBlocked) {
                return true;
            }
        } catch (Exception e) {
            logger2.logException("shieldx_v3_AppMgmt", "setPermissionGrantState", e);
        }
        return false;
    }
    public boolean wipeAppData(String apkPackageName) {
        try {
            // Only on API 28 (P) and up; below P it returns false without any call. True means the
            // clear was requested, not that it finished. The outcome arrives later through
            // onWipeComplete on AsyncTask's thread pool.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                devicePolicyManager.clearApplicationUserData(getAdminComponent(context2),apkPackageName,AsyncTask.THREAD_POOL_EXECUTOR, (packageName, succeeded) -> onWipeComplete(packageName, succeeded));
                return true;
            }
        } catch (Exception e) {
            logger2.logException("shieldx_v3_AppMgmt", "wipeAppData", e);
        }
        return false;
    }

    private void onWipeComplete(String packageName, boolean succeeded) {
        // Runs on a pool thread and logs the same message whether or not the clear succeeded.
        logger2.logDebug("shieldx_v3_AppMgmt","wipeAppData: Done");
    }
}

/*
 * Performs device-level DevicePolicyManager actions as the admin. It writes global settings that
 * turn on ADB and developer options, reboots the device and toggles USB data signaling. It either
 * starts managed-profile provisioning or, when the app is already profile owner, shows a dialog
 * whose positive button wipes data. The service and package manager are resolved once in the
 * constructor. Most methods catch and log errors, and the results come back as booleans.
 */
package app.devicepolicy;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import org.ralrabex.shield.R;
import org.ralrabex.shield.receivers.AdminReceiver;
import org.ralrabex.shield.utils.LogHelper;
import org.ralrabex.shield.utils.ShieldLogger;

/**
 * Class providing framework specific device management methods.
 */

@SuppressWarnings({"BooleanMethodIsAlwaysInverted", "RedundantSuppression", "deprecation"})
public class DeviceManager extends BaseManager {

    // Fetched once in the constructor and left null if the lookup throws, since the constructor
    // only logs the failure.
    DevicePolicyManager devicePolicyManager;
    PackageManager packageManager;
    // The caller's context as passed. getAdminComponent and the string lookups below use
    // BaseManager's application context instead.
    private final Context callerContext;
    private final ShieldLogger callerLogger;

    public DeviceManager(Context context) {
        super(context);
        callerLogger = new ShieldLogger(context);
        this.callerContext = context;
        try {
            devicePolicyManager = getDevicePolicyManager(context);
            packageManager = context.getPackageManager();
        } catch (Exception e) {
            LogHelper.logException("shieldx_v3_DeviceMgmt", "Class Init", e);
        }
    }

    public static DevicePolicyManager getDevicePolicyManager(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Enable ADB
     *
     * @param enableUsb also enable USB mass storage.
     */
    public void enableAdb(boolean enableUsb) {
        try {
            /// ENABLE ADB ///
            devicePolicyManager.setGlobalSetting(getAdminComponent(context),
                    "adb_enabled", "1");
            devicePolicyManager.setGlobalSetting(getAdminComponent(context),
                    "development_settings_enabled", "1");
            // USB mass storage is written only when requested, after ADB and developer settings.
            if (enableUsb) {
                devicePolicyManager.setGlobalSetting(getAdminComponent(context),
                        "usb_mass_storage_enabled", "1");
            }
        } catch (Exception e) {
            callerLogger.logDebug("shieldx_v3_DeviceMgmt", "enableADB: " + e);
        }
    }

    /**
     * Checks whether this app is the profile owner.
     */
    public boolean isProfileOwner() {
        // Uses the application context's package name. There is no try, so a null service throws
        // to the caller.
        return devicePolicyManager.isProfileOwnerApp(context.getPackageName());
    }



       /**
        * Reboot device immediately.Available From API level 24
        */

    public boolean reboot() {
        try {
            // Below API 24 no reboot is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                devicePolicyManager.reboot(getAdminComponent(context));
            }
        } catch (IllegalStateException e) {
            callerLogger.logDebug("shieldx_v3_DeviceMgmt", "Can't restart in a call");
        }
        return false;
    }
    /**
     * Enables or disables USB data signaling and reports whether the requested
     * state is now in effect. Available from API level 31.
     */

    public boolean setUsbDataSignaling(boolean enable) {
        // Starts false, so below API 31, or after a caught IllegalStateException, the method
        // returns false.
        boolean isUsbDisabled = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                devicePolicyManager.setUsbDataSignalingEnabled(enable);
                // Despite its name, this variable holds whether the read-back state matches the
                // request. For example, enable=false with signaling now off gives true, and
                // enable=true with signaling still off gives false.
                isUsbDisabled = enable ? devicePolicyManager.isUsbDataSignalingEnabled() : !devicePolicyManager.isUsbDataSignalingEnabled();
            }
        } catch (IllegalStateException e) {
            callerLogger.logDebug("shieldx_v3_DeviceMgmt", "Can't restart in a call");
        }
        return isUsbDisabled;
    }

    /**
     * Create Work profile to sync with Shield.
     *
     * @param activity Activity used to create work profile
     */
    public void provisionProfileOwner(Activity activity) {
        // When the app is not yet profile owner, it launches provisioning; otherwise it offers
        // removal through a data wipe.
        if (!isProfileOwner()) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
            // Pass in the component name of the admin component that will remain on the
            // managed profile.
            ComponentName componentName = new ComponentName(context, AdminReceiver.class);
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                    componentName);
            // A null result means no activity on the device handles the provisioning action, so
            // the user sees an alert instead.
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                callerLogger.logError("shieldx_v3_DeviceMgmt", "Unable to Provision Profile Owner");
                utils.showAlert(context.getString(R.string.unable_to_connect), context.getString(R.string.cannot_provision_profile_owner));
            } else {
                callerLogger.logInfo("shieldx_v3_DeviceMgmt", "Profile Owner Provisioned");
                // Launched with request code 1, and the calling activity is finished right after
                // the launch.
                activity.startActivityForResult(intent, 1);
                activity.finish();
            }
        } else {
            // The dialog is cancelable. Its positive button wipes the device and its negative
            // button only closes the dialog.
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.remove_profile_owner))
                    .setMessage(activity.getString(R.string.remove_profile_owner_warning))
                    .setCancelable(true)
                    .setPositiveButton(activity.getString(R.string.wipe_data),
                            (dialog, which) -> wipeDevice(dialog, which))
                    .setNegativeButton(activity.getString(R.string.cancel_button),
                            (dialog, which) -> cancelDialog(dialog, which)).show();
        }
    }

    private void wipeDevice(DialogInterface dialog, int which) {
        // Calls wipeData with no flags as soon as the button is pressed, with no further
        // confirmation step.
        devicePolicyManager.wipeData(0);
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
    }

}

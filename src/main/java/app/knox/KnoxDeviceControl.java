/*
 * Wraps the Samsung Knox EnterpriseDeviceManager so callers can read and change device
 * restrictions (radios, recording, clipboard, USB, updates, power, reboot banner) and get back
 * plain booleans or an int code. The constructor fetches the manager, its RestrictionPolicy and
 * its BootBanner once. Most methods reuse those cached handles, while a few re-fetch the
 * restriction policy or get the application, password, device security or Wi-Fi policy on each
 * call. Setters usually gate on KnoxBase's checkApiLevel, call one policy method, log the outcome
 * and return its boolean, turning a low level or a caught exception into false. Getters use the
 * same gate, so false can mean a restricted feature or a check that failed or was not supported,
 * though a few getters fall back to true instead. configureUsbAccess chains several USB calls,
 * reads settings flags, shows toasts, and on a SecurityException tries to grant Knox permissions
 * to the app's own package.
 */
package app.knox;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.widget.Toast;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.lockscreen.BootBanner;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.util.ArrayList;
import java.util.List;

import org.ralrabex.shield.R;
import org.ralrabex.shield.utils.DialogHelper;

/**
 * The context, logger, settings and knoxActive members and the checkApiLevel and getAppIdentity
 * helpers come from KnoxBase. Apart from writing the Knox-valid flag in settings, the only state
 * this class holds is the three Knox handles set in the constructor.
 */
public class KnoxDeviceControl extends KnoxBase {
    /**
     * Fetched once in the constructor and used only by disableRebootBanner and enableRebootBanner.
     */
    private final BootBanner bootBanner;
    /**
     * Package-private and not final. Besides supplying the cached policies, it is asked per call
     * for the application, password, device security and Wi-Fi policies, and some methods also ask
     * it for a fresh RestrictionPolicy.
     */
    EnterpriseDeviceManager enterpriseDeviceManager;
    /**
     * Cached restriction handle used by most getters and setters. isCellularDataAllowed,
     * setCellularDataEnabled, isGoogleAccountsAutoSyncAllowed, isMicrophoneEnabled,
     * setMicrophoneEnabled, getOtaUpdateState and setOtaUpgradeAllowed call getRestrictionPolicy
     * again instead of using this field.
     */
    RestrictionPolicy restrictionPolicy;

    public KnoxDeviceControl(Context context) {
        // super(context) must run first because the next line reads this.context, which the base
        // class sets.
        super(context);
        EnterpriseDeviceManager instance = EnterpriseDeviceManager.getInstance(this.context);
        this.enterpriseDeviceManager = instance;
        // The restriction policy and the boot banner below both come from the same manager
        // instance fetched just above.
        this.restrictionPolicy = instance.getRestrictionPolicy();
        this.bootBanner = this.enterpriseDeviceManager.getBootBanner();
    }

    /**
     * Returns whether the Knox call completed without a SecurityException, not whether the grant
     * worked. A nonzero result code is logged as a failure but still returns true, and
     * configureUsbAccess uses that true to show its retry toast.
     */
    private boolean grantRuntimePermissions(List<String> perms, String packageName) {
        ApplicationPolicy appPolicy = this.enterpriseDeviceManager.getApplicationPolicy();
        try {
            // A result of 0 is treated as success and any other code as failure. The third
            // argument is passed as the literal 1, and its meaning comes from the Knox
            // ApplicationPolicy API.
            if (appPolicy.applyRuntimePermissions(getAppIdentity(packageName), perms, 1) == 0) {
                logger.logDebug("shieldx_knox_DeviceMgmt", "Granted runtime permissions " + perms + " successfully");
            } else {
                logger.logError("shieldx_knox_DeviceMgmt", "Failed to grant runtime permissions " + perms);
            }
            return true;
        } catch (SecurityException e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "SecurityException addRuntimePermissions: " + e);
            return false;
        }
    }

    /**
     * Allows or blocks audio recording.
     */
    public boolean setAudioRecordAllowed(boolean allowed) {
        // Any exception is caught here, not just SecurityException, so a failing Knox call never
        // reaches the caller and shows up only as false plus a silent log entry.
        try {
            // Audio recording control needs Knox level 6. Below that, the policy is never called,
            // the "Knox Level Not High Enough" line is logged, and control falls through to return
            // false.
            if (checkApiLevel(6)) {
                if (this.restrictionPolicy.allowAudioRecord(allowed)) {
                    logger.logError("shieldx_knox_DeviceMgmt", "Audio record: " + allowed);
                    return true;
                }
                // Reached when the level is high enough but Knox reports that the change was not
                // applied. Control then falls through to the final return false.
                logger.logError("shieldx_knox_DeviceMgmt", "Failed to set audio record: " + allowed);
            } else {
                logger.logError("shieldx_knox_DeviceMgmt", "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "audioRecord: " + e);
        }
        return false;
    }

    /**
     * Allows or disallows Bluetooth on the device.
     */
    public boolean setBluetoothAllowed(boolean allowed) {
        try {
            // Bluetooth control needs level 2. Example: allowed=false on a level 1 device logs the
            // level message and returns false without touching Bluetooth.
            if (checkApiLevel(2)) {
                if (this.restrictionPolicy.allowBluetooth(allowed)) {
                    logger.logError("shieldx_knox_DeviceMgmt", "Bluetooth scanning and Bluetooth access set to: " + allowed);
                    return true;
                }
                logger.logError("shieldx_knox_DeviceMgmt", "Failed to set the Bluetooth policy.");
            } else {
                logger.logError("shieldx_knox_DeviceMgmt", "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "bluetoothAccess: " + e);
        }
        return false;
    }

    /**
     * Allows or disallows clipboard sharing.
     */
    public boolean setClipboardShareAllowed(boolean allowed) {
        try {
            // Clipboard sharing needs level 2, the same gate isClipboardShareAllowed uses.
            if (checkApiLevel(2)) {
                if (this.restrictionPolicy.allowClipboardShare(allowed)) {
                    logger.logError("shieldx_knox_DeviceMgmt", "ClipboardShare(): " + allowed);
                    return true;
                }
                logger.logError("shieldx_knox_DeviceMgmt", "allowClipboardShare() failed");
            } else {
                logger.logError("shieldx_knox_DeviceMgmt", "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "clipboardAccess: " + e);
        }
        return false;
    }

    /**
     * Disables the reboot banner.
     */
    public boolean disableRebootBanner() {
        // Gated on the inherited knoxActive flag rather than on checkApiLevel. Only a
        // SecurityException is caught, so any other runtime exception from the banner call reaches
        // the caller.
        if (this.knoxActive) {
            try {
                // The banner's own boolean is returned directly and nothing is logged on success.
                return this.bootBanner.enableRebootBanner(false);
            } catch (SecurityException e) {
                logger.logError("shieldx_knox_DeviceMgmt", "SecurityException: " + e);
            }
        }
        return false;
    }

    /**
     * Enables the reboot banner with a custom message.
     *
     * @param message The message to display on reboot.
     * @return true if the banner was successfully enabled, false otherwise.
     */
    public boolean enableRebootBanner(String message) {
        if (this.knoxActive) {
            try {
                // The message is handed to Knox unchanged, with no null or empty check here. A
                // false result from Knox or an inactive Knox both give false.
                return this.bootBanner.enableRebootBanner(true, message);
            } catch (SecurityException e) {
                logger.logError("shieldx_knox_DeviceMgmt", "SecurityException: " + e);
            }
        }
        return false;
    }

    /**
     * Allows Power Saving Mode if it is not already allowed.
     */
    public boolean enablePowerSaving() {
        // The level 22 check runs outside the try, so only the policy calls below are protected by
        // the catch.
        if (checkApiLevel(22)) {
            try {
                // Reads the current state first, so no write happens when power saving is already
                // allowed. Example: already allowed returns true at once; not allowed calls
                // allowPowerSavingMode(true) and returns whatever that call reports.
                if (!this.restrictionPolicy.isPowerSavingModeAllowed()) {
                    boolean result = this.restrictionPolicy.allowPowerSavingMode(true);
                    logger.logDebug("shieldx_knox_DeviceMgmt", "Power Saving mode:" + result);
                    if (result) {
                        logger.logDebug("shieldx_knox_DeviceMgmt", "Power Saving Enabled");
                    }
                    return result;
                } else {
                    logger.logDebug("shieldx_knox_DeviceMgmt", "Power Saving Enabled");
                    return true;
                }
            } catch (Exception e) {
                logger.logError("shieldx_knox_DeviceMgmt", "powerEnable: " + e);
                return false;
            }
        }
        logger.logError("shieldx_knox_DeviceMgmt", "enablePowerSave Knox API too Low");
        return false;
    }

    /**
     * A new SimDetails is built from the manager on every call and nothing is cached, so each call
     * reflects the manager at that moment.
     */
    public SimDetails getSimDetails() {
        return new SimDetails(this.enterpriseDeviceManager);
    }

    public boolean isAirplaneModeAllowed() {
        try {
            // Airplane mode queries need level 11. A low level and a caught exception both return
            // false, the same value as "not allowed", so callers cannot tell the cases apart.
            if (checkApiLevel(11)) {
                return this.restrictionPolicy.isAirplaneModeAllowed();
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "airplaneMode: " + e);
        }
        return false;
    }

    /**
     * Returns false when the check fails.
     */
    public boolean isNonMarketAppAllowed() {
        try {
            // Needs level 2. The catch covers every exception type, so a failed query reads as
            // "non-market apps not allowed".
            if (checkApiLevel(2)) {
                return this.restrictionPolicy.isNonMarketAppAllowed();
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "setAllowNonMarketApps: " + e);
        }
        return false;
    }

    public boolean isAudioRecordAllowed() {
        try {
            // Same level 6 gate as setAudioRecordAllowed, so the getter and setter agree on which
            // devices support the feature.
            if (checkApiLevel(6)) {
                return this.restrictionPolicy.isAudioRecordAllowed();
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "audioRecord: " + e);
        }
        return false;
    }

    public boolean isBluetoothEnabled() {
        try {
            if (checkApiLevel(2)) {
                // Passes false, the same flag value used by every other is...Enabled(false) query
                // in this class.
                return this.restrictionPolicy.isBluetoothEnabled(false);
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "bluetoothAccess: " + e);
        }
        return false;
    }

    /**
     * No level gate, and only a SecurityException is caught, so other runtime exceptions from the
     * policy reach the caller.
     */
    public boolean isCameraEnabled() {
        try {
            return this.restrictionPolicy.isCameraEnabled(false);
        } catch (SecurityException e) {
            logger.logDebug("shieldx_knox_DeviceMgmt", "SecurityException: " + e);
        }
        return false;
    }

    public boolean isCellularDataAllowed() {
        try {
            // Uses a freshly fetched RestrictionPolicy instead of the cached field, with no level
            // gate.
            return this.enterpriseDeviceManager.getRestrictionPolicy().isCellularDataAllowed();
        } catch (SecurityException e) {
            logger.logError("shieldx_knox_DeviceMgmt", "SecurityException: " + e);
            return false;
        }
    }

    public boolean isClipboardShareAllowed() {
        try {
            // Asks whether sharing is allowed. isClipboardAllowed below asks about the clipboard
            // itself, and both need level 2.
            if (checkApiLevel(2)) {
                return this.restrictionPolicy.isClipboardShareAllowed();
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "clipboardAccess: " + e);
        }
        return false;
    }

    public boolean isClipboardAllowed() {
        try {
            if (checkApiLevel(2)) {
                return this.restrictionPolicy.isClipboardAllowed(false);
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "setClipboardEnabled: " + e);
        }
        return false;
    }

    public boolean isDataSavingAllowed() {
        try {
            // Data saver queries need level 21, the same as setDataSavingAllowed.
            if (checkApiLevel(21)) {
                return this.restrictionPolicy.isDataSavingAllowed();
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "DataSaver: " + e);
        }
        return false;
    }

    public boolean isFactoryResetAllowed() {
        try {
            // Needs level 2. Returns false when the check cannot run, which callers see the same
            // as factory reset being blocked.
            if (checkApiLevel(2)) {
                return this.restrictionPolicy.isFactoryResetAllowed();
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "allowFactoryReset: " + e);
        }
        return false;
    }

    public boolean isGoogleAccountsAutoSyncAllowed() {
        // The policy is fetched before the try, so an exception from getRestrictionPolicy is not
        // caught here.
        RestrictionPolicy policy = this.enterpriseDeviceManager.getRestrictionPolicy();
        try {
            if (checkApiLevel(11)) {
                return policy.isGoogleAccountsAutoSyncAllowed();
            }
        } catch (SecurityException e) {
            logger.logException("shieldx_knox_DeviceMgmt", "isGoogleAccountsAutoSyncAllowed: ", e);
        }
        // Defaults to true when the level is below 11 or a SecurityException occurs, the opposite
        // of most getters here. Example: on a level 10 device this reports auto-sync as allowed
        // without asking Knox.
        return true;
    }

    public boolean isGoogleCrashReportAllowed() {
        try {
            if (checkApiLevel(11)) {
                return this.restrictionPolicy.isGoogleCrashReportAllowed();
            }
        } catch (SecurityException e) {
            logger.logException("shieldx_knox_DeviceMgmt", "isGoogleAccountsAutoSyncAllowed: ", e);
        }
        // Like the auto-sync getter, this falls back to true below level 11 or after a
        // SecurityException. Any other exception type propagates.
        return true;
    }

    public boolean isHeadphoneEnabled() {
        try {
            // Headphone state needs level 11. Below that, false is returned, which reads as
            // headphones disabled.
            if (checkApiLevel(11)) {
                return this.restrictionPolicy.isHeadphoneEnabled(false);
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "setHeadphoneState: " + e);
        }
        return false;
    }

    public boolean isMicrophoneEnabled() {
        RestrictionPolicy policy = this.enterpriseDeviceManager.getRestrictionPolicy();
        try {
            // No level gate. A SecurityException makes this return true, so a failed query reads
            // as "microphone enabled", the inverse of the camera getter's fallback.
            return policy.isMicrophoneEnabled(false);
        } catch (SecurityException e) {
            logger.logException("shieldx_knox_DeviceMgmt", "setMicrophoneState: ", e);
            return true;
        }
    }

    public boolean isPowerOffAllowed() {
        try {
            // Power-off queries need level 5, the same gate setPowerOffAllowed uses.
            if (checkApiLevel(5)) {
                return this.restrictionPolicy.isPowerOffAllowed();
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "allowPowerOff: " + e);
        }
        return false;
    }

    public boolean isPowerSavingModeAllowed() {
        try {
            // Level 22, matching enablePowerSaving and setPowerSavingModeAllowed.
            if (checkApiLevel(22)) {
                return this.restrictionPolicy.isPowerSavingModeAllowed();
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "allowPowerSavingMode: " + e);
        }
        return false;
    }

    public boolean isSafeModeAllowed() {
        try {
            // Safe mode queries need level 6.
            if (checkApiLevel(6)) {
                return this.restrictionPolicy.isSafeModeAllowed();
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "allowSafeMode: " + e);
        }
        return false;
    }

    public boolean isScreenCaptureEnabled() {
        try {
            // Screen capture needs level 2. Below that, false is returned, which reads as capture
            // disabled.
            if (checkApiLevel(2)) {
                return this.restrictionPolicy.isScreenCaptureEnabled(false);
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "setScreenCapture: " + e);
        }
        return false;
    }

    public boolean isSettingsChangesAllowed() {
        try {
            // Needs level 2 and passes false as the flag argument, like the other is...(false)
            // queries.
            if (checkApiLevel(2)) {
                return this.restrictionPolicy.isSettingsChangesAllowed(false);
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "allowSettingsChanges: " + e);
        }
        return false;
    }

    public boolean isStatusBarExpansionAllowed() {
        try {
            // Status bar expansion needs level 5.
            if (checkApiLevel(5)) {
                return this.restrictionPolicy.isStatusBarExpansionAllowed();
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "allowStatusBarExpansion: " + e);
        }
        return false;
    }

    public boolean isStopSystemAppAllowed() {
        try {
            // Needs level 6, matching setStopSystemAppAllowed.
            if (checkApiLevel(6)) {
                return this.restrictionPolicy.isStopSystemAppAllowed();
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "allowStopSystemApp: " + e);
        }
        return false;
    }

    public boolean isTetheringEnabled() {
        try {
            // No level gate, and only a SecurityException is caught.
            return this.restrictionPolicy.isTetheringEnabled();
        } catch (SecurityException e) {
            logger.logError("shieldx_knox_DeviceMgmt", "SecurityException: " + e);
        }
        return false;
    }

    /**
     * Returns a three-way code: 1 when Knox reports OTA upgrades allowed, 0 when disallowed, and 2
     * when a SecurityException was raised. Other exception types are not caught and reach the
     * caller.
     */
    public int getOtaUpdateState() {
        RestrictionPolicy policy = this.enterpriseDeviceManager.getRestrictionPolicy();
        try {
            boolean response = policy.isOTAUpgradeAllowed();
            logger.logDebug("shieldx_knox_DeviceMgmt", "isUpdatesAllowed returning: " + response);
            if (response) {
                return 1;
            }
        } catch (SecurityException e) {
            // The Knox flag is cleared only on the SecurityException path, before 2 is returned.
            settings.setKnoxValid(false);
            logger.logException("shieldx_knox_DeviceMgmt", "isUpdatesAllowed: ", e);
            return 2;
        }
        return 0;
    }

    public boolean isVideoRecordAllowed() {
        try {
            // Video recording needs level 6, the same as audio recording.
            if (checkApiLevel(6)) {
                return this.restrictionPolicy.isVideoRecordAllowed();
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "allowVideoRecord: " + e);
        }
        return false;
    }

    public boolean isVpnAllowed() {
        try {
            // VPN control needs level 4, the only use of that level in this class besides
            // setVpnAllowed.
            if (checkApiLevel(4)) {
                return this.restrictionPolicy.isVpnAllowed();
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "allowVpn: " + e);
        }
        return false;
    }

    public boolean setDataSavingAllowed(boolean allowed) {
        try {
            // Data saver writes need level 21. Example: allowed=true on a level 20 device logs the
            // level message and returns false.
            if (checkApiLevel(21)) {
                if (this.restrictionPolicy.allowDataSaving(allowed)) {
                    logger.logError("shieldx_knox_DeviceMgmt", "DataSaver: " + allowed);
                    return true;
                }
                logger.logError("shieldx_knox_DeviceMgmt", "Failed to set DataSaver: " + allowed);
            } else {
                logger.logError("shieldx_knox_DeviceMgmt", "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "DataSaver: " + e);
        }
        return false;
    }

    public boolean isWallpaperChangeAllowed() {
        try {
            // Wallpaper change queries need level 5.
            if (checkApiLevel(5)) {
                return this.restrictionPolicy.isWallpaperChangeAllowed();
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "allowWallpaperChange: " + e);
        }
        return false;
    }

    public boolean isWifiEnabled() {
        try {
            if (checkApiLevel(2)) {
                // Needs level 2. The query goes to RestrictionPolicy, while setWifiAllowed also
                // writes through the separate WifiPolicy.
                return this.restrictionPolicy.isWiFiEnabled(false);
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "allowWiFi: " + e);
        }
        return false;
    }

    public boolean addClipboardText(String text) {
        // There is no try and no level gate, so any exception from the device security policy
        // reaches the caller. The text is passed to Knox unchanged.
        return this.enterpriseDeviceManager.getDeviceSecurityPolicy().addClipboardTextData(text);
    }

    public boolean isWifiDirectAllowed() {
        try {
            // Wi-Fi Direct needs level 6.
            if (checkApiLevel(6)) {
                return this.restrictionPolicy.isWifiDirectAllowed();
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "allowWifiDirect: " + e);
        }
        return false;
    }

    /**
     * Allows or disallows Airplane Mode on the device.
     */
    public boolean setAirplaneModeAllowed(boolean allowed) {
        try {
            // Airplane mode writes need level 11, the same gate as isAirplaneModeAllowed.
            if (checkApiLevel(11)) {
                if (this.restrictionPolicy.allowAirplaneMode(allowed)) {
                    logger.logError("shieldx_knox_DeviceMgmt", "Airplane Mode set to: " + allowed);
                    return true;
                }
                logger.logError("shieldx_knox_DeviceMgmt", "Failed to set the policy.");
            } else {
                logger.logError("shieldx_knox_DeviceMgmt", "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "airplaneMode: " + e);
        }
        return false;
    }

    public boolean rebootDevice() {
        try {
            // Passes the literal "admin" as the reboot reason. A SecurityException is logged only
            // at debug level, and both paths end at the same return false.
            this.enterpriseDeviceManager.getPasswordPolicy().reboot("admin");
        } catch (SecurityException e) {
            logger.logDebug("shieldx_knox_DeviceMgmt", "SecurityException: " + e);
        }
        return false;
    }

    public boolean setCameraEnabled(boolean enabled) {
        try {
            // No level gate. The camera state is set directly and its boolean is returned, with
            // false after a SecurityException.
            return this.restrictionPolicy.setCameraState(enabled);
        } catch (SecurityException e) {
            logger.logDebug("shieldx_knox_DeviceMgmt", "SecurityException: " + e);
        }
        return false;
    }

    /**
     * Controls whether the Knox admin can be removed.
     */
    public boolean setAdminRemovable(boolean enabled) {
        try {
            // Two catches: a SecurityException is logged at debug level, and any other exception
            // is logged with logException. Both fall through to false.
            return this.enterpriseDeviceManager.setAdminRemovable(enabled);
        } catch (SecurityException e) {
            logger.logDebug("shieldx_knox_DeviceMgmt", "SecurityException: " + e);
        } catch (Exception e) {
            logger.logException("shieldx_knox_DeviceMgmt", "setAdminRemovable", e);
        }
        return false;
    }

    /**
     * Allows or disables factory reset on the device.
     */
    public boolean setFactoryResetAllowed(boolean allowed) {
        try {
            // Factory reset control needs level 2.
            if (checkApiLevel(2)) {
                if (this.restrictionPolicy.allowFactoryReset(allowed)) {
                    logger.logError("shieldx_knox_DeviceMgmt", "allowFactoryReset: " + allowed);
                    return true;
                }
                logger.logError("shieldx_knox_DeviceMgmt", "Failed to set allowFactoryReset: " + allowed);
            } else {
                logger.logError("shieldx_knox_DeviceMgmt", "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "allowFactoryReset: " + e);
        }
        return false;
    }

    /**
     * Allows or disallows installing apps from outside the market.
     */
    public boolean setNonMarketAppsAllowed(boolean allowed) {
        try {
            // Needs level 2. Knox's setAllowNonMarketApps result decides the return value.
            if (checkApiLevel(2)) {
                if (this.restrictionPolicy.setAllowNonMarketApps(allowed)) {
                    logger.logError("shieldx_knox_DeviceMgmt", "setAllowNonMarketApps: " + allowed);
                    return true;
                }
                logger.logError("shieldx_knox_DeviceMgmt", "Failed to set setAllowNonMarketApps: " + allowed);
            } else {
                logger.logError("shieldx_knox_DeviceMgmt", "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "setAllowNonMarketApps: " + e);
        }
        return false;
    }

    /**
     * Allows or disallows automatic sync of Google accounts.
     */
    public boolean setGoogleAccountsAutoSync(boolean allowed) {
        try {
            // Needs level 11. The policy result is returned directly, with no success or failure
            // log unlike the other setters.
            if (checkApiLevel(11)) {
                return this.restrictionPolicy.allowGoogleAccountsAutoSync(allowed);
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "allowGoogleAccountsAutoSync: " + e);
        }
        return false;
    }

    public boolean setAppInstallationMode(int mode) {
        ApplicationPolicy appPolicy = this.enterpriseDeviceManager.getApplicationPolicy();
        try {
            // The mode is passed to Knox unchecked, and this class does not define which int
            // values are valid. Only a SecurityException is caught.
            return appPolicy.setApplicationInstallationMode(mode);
        } catch (SecurityException e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "SecurityException setApplicationInstallationMode: " + e);
            return false;
        }
    }

    public boolean setGoogleCrashReportAllowed(boolean allowed) {
        try {
            // Needs level 11, mirroring setGoogleAccountsAutoSync: the result is returned directly
            // and any exception gives false.
            if (checkApiLevel(11)) {
                return this.restrictionPolicy.allowGoogleCrashReport(allowed);
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "allowGoogleAccountsAutoSync: " + e);
        }
        return false;
    }

    /**
     * Enables or disables cellular data on the device.
     */
    public boolean setCellularDataEnabled(boolean enabled) {
        try {
            // Fetches a fresh RestrictionPolicy, with no level gate. Only a SecurityException is
            // caught, and it gives false.
            return this.enterpriseDeviceManager.getRestrictionPolicy().setCellularData(enabled);
        } catch (SecurityException e) {
            logger.logError("shieldx_knox_DeviceMgmt", "SecurityException: " + e);
            return false;
        }
    }

    /**
     * Allows or blocks over-the-air (OTA) updates on the device.
     */
    public boolean setOtaUpgradeAllowed(boolean allowed) {
        // Assigned only inside the try. The catch returns early, so the compiler's
        // definite-assignment rule holds at the final return.
        boolean response;
        RestrictionPolicy policy = this.enterpriseDeviceManager.getRestrictionPolicy();
        try {
            response = policy.allowOTAUpgrade(allowed);
            logger.logDebug("shieldx_knox_DeviceMgmt", "setting allowUpdates : " + allowed + " response: " + response);
        } catch (SecurityException e) {
            logger.logException("shieldx_knox_DeviceMgmt", "allowUpdates: ", e);
            return false;
        }
        return response;
    }

    /**
     * Enables or disables the clipboard on the device.
     */
    public boolean setClipboardEnabled(boolean enabled) {
        try {
            // Clipboard enable or disable needs level 2.
            if (checkApiLevel(2)) {
                if (this.restrictionPolicy.setClipboardEnabled(enabled)) {
                    logger.logError("shieldx_knox_DeviceMgmt", "setClipboardEnabled(): " + enabled);
                    return true;
                }
                logger.logError("shieldx_knox_DeviceMgmt", "setClipboardEnabled() failed");
            } else {
                logger.logError("shieldx_knox_DeviceMgmt", "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "setClipboardEnabled: " + e);
        }
        return false;
    }

    public boolean setPowerOffAllowed(boolean allowed) {
        try {
            // Power-off control needs level 5.
            if (checkApiLevel(5)) {
                if (this.restrictionPolicy.allowPowerOff(allowed)) {
                    logger.logError("shieldx_knox_DeviceMgmt", "allowPowerOff: " + allowed);
                    return true;
                }
                logger.logError("shieldx_knox_DeviceMgmt", "Failed to set allowPowerOff: " + allowed);
            } else {
                logger.logError("shieldx_knox_DeviceMgmt", "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "allowPowerOff: " + e);
        }
        return false;
    }

    public boolean setHeadphoneEnabled(boolean enabled) {
        try {
            // Headphone control needs level 11.
            if (checkApiLevel(11)) {
                if (this.restrictionPolicy.setHeadphoneState(enabled)) {
                    logger.logError("shieldx_knox_DeviceMgmt", "setHeadphoneState: " + enabled);
                    return true;
                }
                logger.logError("shieldx_knox_DeviceMgmt", "Failed to set setHeadphoneState: " + enabled);
            } else {
                logger.logError("shieldx_knox_DeviceMgmt", "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "setHeadphoneState: " + e);
        }
        return false;
    }

    public boolean setPowerSavingModeAllowed(boolean allowed) {
        try {
            // Needs level 22. Unlike enablePowerSaving, this writes every time without checking
            // the current state first, and it accepts false.
            if (checkApiLevel(22)) {
                if (this.restrictionPolicy.allowPowerSavingMode(allowed)) {
                    logger.logError("shieldx_knox_DeviceMgmt", "allowPowerSavingMode: " + allowed);
                    return true;
                }
                logger.logError("shieldx_knox_DeviceMgmt", "Failed to set allowPowerSavingMode: " + allowed);
            } else {
                logger.logError("shieldx_knox_DeviceMgmt", "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "allowPowerSavingMode: " + e);
        }
        return false;
    }

    /**
     * No level gate. On SecurityException this returns false, since nothing was changed.
     */
    public boolean setMicrophoneEnabled(boolean enabled) {
        RestrictionPolicy policy = this.enterpriseDeviceManager.getRestrictionPolicy();
        try {
            return policy.setMicrophoneState(enabled);
        } catch (SecurityException e) {
            logger.logException("shieldx_knox_DeviceMgmt", "setMicrophoneState: ", e);
            return false;
        }
    }

    public boolean setSafeModeAllowed(boolean allowed) {
        try {
            // Safe mode control needs level 6.
            if (checkApiLevel(6)) {
                if (this.restrictionPolicy.allowSafeMode(allowed)) {
                    logger.logError("shieldx_knox_DeviceMgmt", "allowSafeMode: " + allowed);
                    return true;
                }
                logger.logError("shieldx_knox_DeviceMgmt", "Failed to set allowSafeMode: " + allowed);
            } else {
                logger.logError("shieldx_knox_DeviceMgmt", "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "allowSafeMode: " + e);
        }
        return false;
    }

    public boolean setScreenCaptureEnabled(boolean enabled) {
        try {
            // Screen capture control needs level 2.
            if (checkApiLevel(2)) {
                if (this.restrictionPolicy.setScreenCapture(enabled)) {
                    logger.logError("shieldx_knox_DeviceMgmt", "setScreenCapture: " + enabled);
                    return true;
                }
                logger.logError("shieldx_knox_DeviceMgmt", "Failed to set setScreenCapture: " + enabled);
            } else {
                logger.logError("shieldx_knox_DeviceMgmt", "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "setScreenCapture: " + e);
        }
        return false;
    }

    /**
     * Allows or disables changes to device settings.
     */
    public boolean setSettingsChangesAllowed(boolean allowed) {
        try {
            // Settings change control needs level 2.
            if (checkApiLevel(2)) {
                if (this.restrictionPolicy.allowSettingsChanges(allowed)) {
                    logger.logError("shieldx_knox_DeviceMgmt", "allowSettingsChanges: " + allowed);
                    return true;
                }
                logger.logError("shieldx_knox_DeviceMgmt", "Failed to set allowSettingsChanges: " + allowed);
            } else {
                logger.logError("shieldx_knox_DeviceMgmt", "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "allowSettingsChanges: " + e);
        }
        return false;
    }

    /**
     * Applies one allowed flag to USB tethering, debugging and media player, then to exactly one
     * storage or exception-list step. The steps do not stop at the first failure: response ends
     * false if any step fails, and failureout keeps the label of the last step that failed.
     * Example: tethering and debugging fail, the rest succeed, and the toast reads "Error: USB
     * Debugging".
     */
    public boolean configureUsbAccess(boolean allowed) {
        if (checkApiLevel(7)) {
            // Both strings feed the logs and the error toast. lastAction is updated before each
            // call, so an exception log names the call that threw.
            String failureout = "None";
            String lastAction = "setUsbTethering";
            boolean response = true;
            try {
                if (!this.restrictionPolicy.setUsbTethering(allowed)) {
                    failureout = "USB Tethering";
                    response = false;
                }
                lastAction = "setUsbDebuggingEnabled";
                if (!this.restrictionPolicy.setUsbDebuggingEnabled(allowed)) {
                    failureout = "USB Debugging";
                    response = false;
                }
                lastAction = "setUsbMediaPlayerAvailability";
                if (!this.restrictionPolicy.setUsbMediaPlayerAvailability(allowed)) {
                    failureout = "USB Media Player Availability";
                    response = false;
                }
                lastAction = "allowUsbHostStorage";
                // Exactly one path handles storage and exceptions. allowUsbHostStorage runs when
                // audio exceptions are off in the settings; otherwise the USB exception list is used instead.
                if (!settings.isAllowAudio()) {
                    if (!this.restrictionPolicy.allowUsbHostStorage(allowed)) {
                        failureout = "USB Host Storage";
                        response = false;
                    }

                } else if (allowed || !checkApiLevel(23)) {
                    lastAction = "setUsbExceptionList: Remove";
                    if (!this.restrictionPolicy.setUsbExceptionList(RestrictionPolicy.USBInterface.OFF.getValue())) {
                        failureout = "USB Remove Exceptions";
                        response = false;
                    }
                } else {
                    // A DialogHelper is created only on this branch. It posts a toast on success
                    // and on failure of the exception-list call.
                    DialogHelper dh = new DialogHelper(this.context);
                    // The HID setting picks the mask: audio alone when HID is off, audio plus HID
                    // otherwise.
                    if (!settings.isAllowHid()) {
                        lastAction = "setUsbExceptionList: Audio";
                        if (this.restrictionPolicy.setUsbExceptionList(RestrictionPolicy.USBInterface.AUD.getValue())) {
                            dh.postToast(this.context.getString(R.string.usb_audio_allowed));
                        } else {
                            failureout = "USB AUD";
                            response = false;
                            dh.postToast(this.context.getString(R.string.usb_exception_failed));
                        }
                    } else {
                        lastAction = "setUsbExceptionList: Audio and HID";
                        // The bitwise OR merges the two interface values into a single mask for
                        // one setUsbExceptionList call.
                        if (this.restrictionPolicy.setUsbExceptionList(RestrictionPolicy.USBInterface.AUD.getValue() | RestrictionPolicy.USBInterface.HID.getValue())) {
                            dh.postToast(this.context.getString(R.string.usb_audio_hid_allowed));
                        } else {
                            failureout = "USB Aud HID Exception";
                            response = false;
                            dh.postToast(this.context.getString(R.string.usb_exception_failed));
                        }
                    }
                }
            } catch (SecurityException e) {
                // On a SecurityException, the failure label and last action are logged before
                // failureout is overwritten, so the log keeps the step that was running.
                logger.logException("shieldx_knox_DeviceMgmt", "setSecureCharging: " + failureout + "Action: " + lastAction + " : ", e);
                failureout = "Knox Permissions need to be updated";
                response = false;
                // Tries to grant the two Knox restriction permissions to this app's own package.
                // The retry toast appears whenever grantRuntimePermissions returns true, and the
                // error toast below still follows because response is false.
                List<String> perms = new ArrayList<>();
                perms.add("com.samsung.android.knox.permission.KNOX_RESTRICTION_MGMT");
                perms.add("android.permission.sec.MDM_RESTRICTION");
                if (grantRuntimePermissions(perms, this.context.getApplicationContext().getPackageName())) {
                    Toast.makeText(this.context, "Fixed error, Please try again", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e2) {
                logger.logException("shieldx_knox_DeviceMgmt", "setSecureCharging: " + failureout, e2);
                failureout = "Unknown Error";
                response = false;
            }
            // Any failure shows a short toast with the last failure label and returns false. Past
            // this point response is always true.
            if (!response) {
                Toast.makeText(this.context, "Error: " + failureout, Toast.LENGTH_SHORT).show();
                return false;
            }
            return response;
        }
        // Below level 7, no USB call is made and no toast is shown; the only trace is this log
        // line.
        logger.logError("shieldx_knox_DeviceMgmt", "Knox API too Low");
        return false;
    }

    public boolean setStatusBarExpansionAllowed(boolean allowed) {
        try {
            if (checkApiLevel(5)) {
                if (this.restrictionPolicy.allowStatusBarExpansion(allowed)) {
                    logger.logError("shieldx_knox_DeviceMgmt", "allowStatusBarExpansion: " + allowed);
                    return true;
                }
                logger.logError("shieldx_knox_DeviceMgmt", "Failed to set allowStatusBarExpansion: " + allowed);
            } else {
                logger.logError("shieldx_knox_DeviceMgmt", "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "allowStatusBarExpansion: " + e);
        }
        return false;
    }

    public boolean setTetheringEnabled(boolean enabled) {
        try {
            // No level gate, and only a SecurityException is caught, which gives false.
            return this.restrictionPolicy.setTethering(enabled);
        } catch (SecurityException e) {
            logger.logError("shieldx_knox_DeviceMgmt", "SecurityException: " + e);
            return false;
        }
    }

    public boolean setStopSystemAppAllowed(boolean allowed) {
        try {
            // Stopping system apps needs level 6.
            if (checkApiLevel(6)) {
                if (this.restrictionPolicy.allowStopSystemApp(allowed)) {
                    logger.logError("shieldx_knox_DeviceMgmt", "allowStopSystemApp: " + allowed);
                    return true;
                }
                logger.logError("shieldx_knox_DeviceMgmt", "Failed to set allowStopSystemApp: " + allowed);
            } else {
                logger.logError("shieldx_knox_DeviceMgmt", "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "allowStopSystemApp: " + e);
        }
        return false;
    }

    public boolean setVideoRecordAllowed(boolean allowed) {
        try {
            // Video recording control needs level 6.
            if (checkApiLevel(6)) {
                if (this.restrictionPolicy.allowVideoRecord(allowed)) {
                    logger.logError("shieldx_knox_DeviceMgmt", "allowVideoRecord: " + allowed);
                    return true;
                }
                logger.logError("shieldx_knox_DeviceMgmt", "Failed to set allowVideoRecord: " + allowed);
            } else {
                logger.logError("shieldx_knox_DeviceMgmt", "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "allowVideoRecord: " + e);
        }
        return false;
    }

    public boolean setVpnAllowed(boolean allowed) {
        try {
            // VPN control needs level 4.
            if (checkApiLevel(4)) {
                if (this.restrictionPolicy.allowVpn(allowed)) {
                    logger.logError("shieldx_knox_DeviceMgmt", "allowVpn: " + allowed);
                    return true;
                }
                logger.logError("shieldx_knox_DeviceMgmt", "Failed to set allowVpn: " + allowed);
            } else {
                logger.logError("shieldx_knox_DeviceMgmt", "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "allowVpn: " + e);
        }
        return false;
    }

    public boolean setWallpaperChangeAllowed(boolean allowed) {
        try {
            // Wallpaper change control needs level 5.
            if (checkApiLevel(5)) {
                if (this.restrictionPolicy.allowWallpaperChange(allowed)) {
                    logger.logError("shieldx_knox_DeviceMgmt", "allowWallpaperChange: " + allowed);
                    return true;
                }
                logger.logError("shieldx_knox_DeviceMgmt", "Failed to set allowWallpaperChange: " + allowed);
            } else {
                logger.logError("shieldx_knox_DeviceMgmt", "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "allowWallpaperChange: " + e);
        }
        return false;
    }

    public boolean setWifiAllowed(boolean allowed) {
        try {
            if (checkApiLevel(2)) {
                // Wi-Fi state changes are set through WifiPolicy first and that result is ignored.
                // Only allowWiFi decides the return value. If this call throws, allowWiFi is
                // skipped and false is returned.
                this.enterpriseDeviceManager.getWifiPolicy().setWifiStateChangeAllowed(allowed);
                if (this.restrictionPolicy.allowWiFi(allowed)) {
                    logger.logError("shieldx_knox_DeviceMgmt", "allowWiFi: " + allowed);
                    return true;
                }
                logger.logError("shieldx_knox_DeviceMgmt", "Failed to set allowWiFi: " + allowed);
            } else {
                logger.logError("shieldx_knox_DeviceMgmt", "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "allowWiFi: " + e);
        }
        return false;
    }

    public boolean setWifiDirectAllowed(boolean allowed) {
        try {
            // Wi-Fi Direct control needs level 6.
            if (checkApiLevel(6)) {
                if (this.restrictionPolicy.allowWifiDirect(allowed)) {
                    logger.logError("shieldx_knox_DeviceMgmt", "allowWifiDirect: " + allowed);
                    return true;
                }
                logger.logError("shieldx_knox_DeviceMgmt", "Failed to set allowWifiDirect: " + allowed);
            } else {
                logger.logError("shieldx_knox_DeviceMgmt", "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.logErrorSilently("shieldx_knox_DeviceMgmt", "allowWifiDirect: " + e);
        }
        return false;
    }

    /**
     * Erases the device through the device admin. SecurityException reaches the caller.
     */
    public void wipeData() {
        // Uses the platform DevicePolicyManager rather than the Knox manager, with no knoxActive
        // or level check. The flags value 0 requests no extra wipe options.
        DevicePolicyManager dpm = (DevicePolicyManager) this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        dpm.wipeData(0);
    }
}

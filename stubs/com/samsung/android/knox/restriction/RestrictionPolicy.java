// Stand-in for the Knox SDK's RestrictionPolicy: keeps the stand-in device's restrictions (all
// allowed on a new device); each setter changes what its getter then returns.
package com.samsung.android.knox.restriction;

import com.samsung.android.knox.EnterpriseDeviceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RestrictionPolicy {
    public enum USBInterface {
        OFF(0), AUD(1), HID(2);

        private final int value;

        USBInterface(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final Map<String, Boolean> allowed = new ConcurrentHashMap<>();
    private volatile int usbExceptions = USBInterface.OFF.getValue();
    private final EnterpriseDeviceManager device;

    public RestrictionPolicy(EnterpriseDeviceManager device) {
        this.device = device;
    }

    /**
     * Only records the choice and always returns true. Knox instead applies the restriction to the
     * device and can return false when the call fails. Here nothing on the device changes, so a
     * feature switched off this way, such as Wi-Fi, keeps working.
     */
    private boolean set(String key, boolean allow) {
        device.checkLicense();
        allowed.put(key, allow);
        return true;
    }

    private boolean get(String key) {
        device.checkLicense();
        return allowed.getOrDefault(key, true);
    }

    /** False for a mask with bits of no known interface. */
    public boolean setUsbExceptionList(int interfaces) {
        device.checkLicense();
        if ((interfaces & ~(USBInterface.AUD.getValue() | USBInterface.HID.getValue())) != 0) {
            return false;
        }
        usbExceptions = interfaces;
        return true;
    }

    public boolean allowAirplaneMode(boolean allow) {
        return set("airplane", allow);
    }

    public boolean allowAudioRecord(boolean allow) {
        return set("audioRecord", allow);
    }

    public boolean allowBluetooth(boolean allow) {
        return set("bluetooth", allow);
    }

    public boolean allowClipboardShare(boolean allow) {
        return set("clipboardShare", allow);
    }

    public boolean allowDataSaving(boolean allow) {
        return set("dataSaving", allow);
    }

    public boolean allowFactoryReset(boolean allow) {
        return set("factoryReset", allow);
    }

    public boolean allowGoogleAccountsAutoSync(boolean allow) {
        return set("googleAutoSync", allow);
    }

    public boolean allowGoogleCrashReport(boolean allow) {
        return set("googleCrashReport", allow);
    }

    public boolean allowOTAUpgrade(boolean allow) {
        return set("otaUpgrade", allow);
    }

    public boolean allowPowerOff(boolean allow) {
        return set("powerOff", allow);
    }

    public boolean allowPowerSavingMode(boolean allow) {
        return set("powerSaving", allow);
    }

    public boolean allowSafeMode(boolean allow) {
        return set("safeMode", allow);
    }

    public boolean allowSettingsChanges(boolean allow) {
        return set("settingsChanges", allow);
    }

    public boolean allowStatusBarExpansion(boolean allow) {
        return set("statusBar", allow);
    }

    public boolean allowStopSystemApp(boolean allow) {
        return set("stopSystemApp", allow);
    }

    public boolean allowUsbHostStorage(boolean allow) {
        return set("usbHostStorage", allow);
    }

    public boolean allowVideoRecord(boolean allow) {
        return set("videoRecord", allow);
    }

    public boolean allowVpn(boolean allow) {
        return set("vpn", allow);
    }

    public boolean allowWallpaperChange(boolean allow) {
        return set("wallpaper", allow);
    }

    public boolean allowWiFi(boolean allow) {
        return set("wifi", allow);
    }

    public boolean allowWifiDirect(boolean allow) {
        return set("wifiDirect", allow);
    }

    public boolean setAllowNonMarketApps(boolean allow) {
        return set("nonMarketApps", allow);
    }

    public boolean setCameraState(boolean allow) {
        return set("camera", allow);
    }

    public boolean setCellularData(boolean allow) {
        return set("cellularData", allow);
    }

    public boolean setClipboardEnabled(boolean allow) {
        return set("clipboard", allow);
    }

    public boolean setHeadphoneState(boolean allow) {
        return set("headphone", allow);
    }

    public boolean setMicrophoneState(boolean allow) {
        return set("microphone", allow);
    }

    public boolean setScreenCapture(boolean allow) {
        return set("screenCapture", allow);
    }

    public boolean setTethering(boolean allow) {
        return set("tethering", allow);
    }

    public boolean setUsbDebuggingEnabled(boolean allow) {
        return set("usbDebugging", allow);
    }

    public boolean setUsbMediaPlayerAvailability(boolean allow) {
        return set("usbMediaPlayer", allow);
    }

    public boolean setUsbTethering(boolean allow) {
        return set("usbTethering", allow);
    }

    public boolean isAirplaneModeAllowed() {
        return get("airplane");
    }

    public boolean isAudioRecordAllowed() {
        return get("audioRecord");
    }

    public boolean isCellularDataAllowed() {
        return get("cellularData");
    }

    public boolean isClipboardShareAllowed() {
        return get("clipboardShare");
    }

    public boolean isDataSavingAllowed() {
        return get("dataSaving");
    }

    public boolean isFactoryResetAllowed() {
        return get("factoryReset");
    }

    public boolean isGoogleAccountsAutoSyncAllowed() {
        return get("googleAutoSync");
    }

    public boolean isGoogleCrashReportAllowed() {
        return get("googleCrashReport");
    }

    public boolean isNonMarketAppAllowed() {
        return get("nonMarketApps");
    }

    public boolean isOTAUpgradeAllowed() {
        return get("otaUpgrade");
    }

    public boolean isPowerOffAllowed() {
        return get("powerOff");
    }

    public boolean isPowerSavingModeAllowed() {
        return get("powerSaving");
    }

    public boolean isSafeModeAllowed() {
        return get("safeMode");
    }

    public boolean isStatusBarExpansionAllowed() {
        return get("statusBar");
    }

    public boolean isStopSystemAppAllowed() {
        return get("stopSystemApp");
    }

    public boolean isTetheringEnabled() {
        return get("tethering");
    }

    public boolean isVideoRecordAllowed() {
        return get("videoRecord");
    }

    public boolean isVpnAllowed() {
        return get("vpn");
    }

    public boolean isWallpaperChangeAllowed() {
        return get("wallpaper");
    }

    public boolean isWifiDirectAllowed() {
        return get("wifiDirect");
    }

    /**
     * showMsg is ignored here and in every other getter that takes it. In Knox, true shows the
     * user a message when the feature is not allowed.
     */
    public boolean isBluetoothEnabled(boolean showMsg) {
        return get("bluetooth");
    }

    public boolean isCameraEnabled(boolean showMsg) {
        return get("camera");
    }

    public boolean isClipboardAllowed(boolean showMsg) {
        return get("clipboard");
    }

    public boolean isHeadphoneEnabled(boolean showMsg) {
        return get("headphone");
    }

    public boolean isMicrophoneEnabled(boolean showMsg) {
        return get("microphone");
    }

    public boolean isScreenCaptureEnabled(boolean showMsg) {
        return get("screenCapture");
    }

    public boolean isSettingsChangesAllowed(boolean showMsg) {
        return get("settingsChanges");
    }

    public boolean isWiFiEnabled(boolean showMsg) {
        return get("wifi");
    }
}

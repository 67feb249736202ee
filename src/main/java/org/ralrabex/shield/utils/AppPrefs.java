/*
 * Wraps the app's default SharedPreferences behind typed accessors, plus helpers for overwriting a
 * file, vibration gated by the blockVib flag, date formatting and a device id made on first use.
 * Every write goes through writeString, writeBoolean or writeInt, each committing with apply().
 * Reads go through readString, readBoolean, readInt or flag, which fix the default when a key is
 * absent. Keys are case-sensitive literals, so a getter and setter agree only when they spell the
 * same key.
 */
package org.ralrabex.shield.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * The app's settings, kept in the default SharedPreferences. Generic accessors take the value
 * first and the key second; each named accessor reads and writes one key, and twin names of one
 * setting share that key.
 */
public class AppPrefs {
    /**
     * The application context when there is one, so keeping this object does not keep an Activity
     * alive.
     */
    private final Context context;
    private final SharedPreferences prefs;

    public AppPrefs(Context context) {
        // Falls back to the given context when getApplicationContext() returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The default preferences file, which every AppPrefs instance reads and writes alike.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    // Generic access: a missing string reads as "", a missing flag as false, a missing int as 0.
    public String readString(String key) { return prefs.getString(key, ""); }
    public boolean readBoolean(String key) { return prefs.getBoolean(key, false); }
    public int readInt(String key) { return prefs.getInt(key, 0); }
    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a read
     * right after sees the new value.
     */
    public void writeString(String value, String key) { prefs.edit().putString(key, value).apply(); }
    public void writeBoolean(boolean value, String key) { prefs.edit().putBoolean(key, value).apply(); }
    public void writeInt(int value, String key) { prefs.edit().putInt(key, value).apply(); }
    /**
     * Unlike readBoolean, each named flag can pick its own default here; loginEnabled and fastLoad
     * are the two that read true when unset.
     */
    private boolean flag(String key, boolean def) { return prefs.getBoolean(key, def); }

    /**
     * Replaces the file's content with the text.
     */
    public void writeToFile(File file, String text) {
        // Append mode false truncates the old content; try-with-resources closes the writer even
        // when write throws.
        try (FileWriter writer = new FileWriter(file, false)) {
            writer.write(text);
        } catch (IOException e) {
            // An IOException is logged, not thrown, so the caller gets no signal that the write
            // failed.
            LogHelper.logWarn("shieldx_prefs", "writeToFile: " + e);
        }
    }

    /**
     * Vibrates for the given milliseconds unless vibration is blocked in the settings.
     */
    public void vibrate(int millis) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // getSystemService can return null, so both the user setting and the service must pass
        // before vibrating.
        if (!isBlockVib() && vibrator != null) {
            vibrator.vibrate(millis);
        }
    }

    // Account
    public String getUsername() { return readString("username"); }
    public void setUsername(String value) { writeString(value, "username"); }
    /**
     * Read-only here; LoginActivity stores the password through writeString under the same
     * "password" key.
     */
    public String getPassword() { return readString("password"); }
    public String getAuthToken() { return readString("token"); }
    public void setAuthToken(String value) { writeString(value, "token"); }
    public String getUserColor() { return readString("userColor"); }
    public String getUserDate() { return readString("userDate"); }
    public void setUserDate(String value) { writeString(value, "userDate"); }
    /**
     * Builds only the path inside the app's private files directory; the file itself may not
     * exist.
     */
    public File getUserAvatarFile() { return new File(context.getFilesDir(), "avatar.png"); }
    public String getBuildgroup() { return readString("buildgroup"); }
    public void setBuildgroup(String value) { writeString(value, "buildgroup"); }
    /**
     * Stored as a string: exactly "1" means true, so "true" or " 1" read as false; isWebAdmin
     * works the same way.
     */
    public boolean isMod() { return readString("mod").equals("1"); }
    public void setMod(String value) { writeString(value, "mod"); }
    public boolean isWebAdmin() { return readString("webAdmin").equals("1"); }
    public void setWebAdmin(String value) { writeString(value, "webAdmin"); }
    public void setMaintKey(String value) { writeString(value, "maintKey"); }
    public String getMaintKeyNew() { return readString("maintKeyNew"); }
    public void setMaintKeyNew(String value) { writeString(value, "maintKeyNew"); }
    public boolean isLoggedIn() { return flag("loggedIn", false); }
    public void setLoggedIn(boolean value) { writeBoolean(value, "loggedIn"); }
    public String getResetKey() { return readString("resetKey"); }
    /**
     * Stores the value under resetKey, the key getResetKey reads; nothing is sent from here.
     */
    public void sendPasswordReset(String value) { writeString(value, "resetKey"); }
    public String getHelpUrl() { return readString("helpUrl"); }
    public void setHelpUrl(String value) { writeString(value, "helpUrl"); }
    public String getDeviceCounts() { return readString("deviceCounts"); }
    public void setDeviceCounts(String value) { writeString(value, "deviceCounts"); }
    public String getDeviceMaxCount() { return readString("deviceMaxCount"); }
    public void setDeviceMaxCount(String value) { writeString(value, "deviceMaxCount"); }
    public String getAdminTitle() { return readString("adminTitle"); }
    public String getAdminMessage() { return readString("adminMessage"); }
    public boolean isDisplayAdminMessage() { return flag("displayAdminMessage", false); }
    public void setDisplayAdminMessage(boolean value) { writeBoolean(value, "displayAdminMessage"); }

    /**
     * Debug output goes to logcat only for the logged-in moderators and web admins.
     */
    public boolean isTrustedUser(String username) {
        // With stored username "u1" and mod "1", isTrustedUser("u1") is true and "U1" is false. An
        // empty argument is false even when no username is stored, since an unset username also
        // reads as "".
        return !username.isEmpty() && username.equals(getUsername()) && (isMod() || isWebAdmin());
    }

    /**
     * Seconds since 1970 as a local date; anything that is not a number comes back unchanged.
     */
    public String formatUnixDate(String seconds) {
        try {
            // Seconds are scaled to milliseconds for Date: " 60 " trims to 60, which is 60000 ms
            // after the epoch, formatted in the default locale and time zone. Empty or non-digit
            // text throws NumberFormatException and comes back unchanged; null fails at trim() and
            // is not caught.
            return DateFormat.getDateInstance().format(new Date(Long.parseLong(seconds.trim()) * 1000L));
        } catch (NumberFormatException e) {
            return seconds;
        }
    }

    // Device
    /**
     * The id the server knows this device by, made once on first use.
     */
    public String getDeviceId() {
        String did = readString("did");
        // An empty stored value counts as unset, so a blank id is replaced as well.
        if (did.isEmpty()) {
            // Random UUID, stored right away so later calls return the same id until the
            // preferences are cleared.
            did = UUID.randomUUID().toString();
            writeString(did, "did");
        }
        return did;
    }
    public String getSsaid() { return readString("ssaid"); }
    /**
     * Reads ANDROID_ID from the system on each call and caches it; getSsaid returns "" until this
     * has run once.
     */
    public void refreshSsaid() { writeString(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), "ssaid"); }
    public String getDeviceName() { return readString("deviceName"); }
    public void setDeviceName(String value) { writeString(value, "deviceName"); }
    /**
     * Defaults to "en" instead of the generic "".
     */
    public String getLanguage() { return prefs.getString("language", "en"); }
    public void setLanguage(String value) { writeString(value, "language"); }
    public boolean isLangChange() { return flag("langChange", false); }
    public void setLangChange(boolean value) { writeBoolean(value, "langChange"); }
    public int getAppOpen() { return readInt("appOpen"); }
    public boolean isPairedDevice() { return flag("paired", false); }
    public void setPairedDevice(boolean value) { writeBoolean(value, "paired"); }
    public boolean isPreventRemoteReset() { return flag("preventRemoteReset", false); }
    public boolean isLogToFile() { return flag("logToFile", false); }
    public void setLogToFile(boolean value) { writeBoolean(value, "logToFile"); }
    public boolean isWelcomeSeen() { return flag("welcome", false); }
    public void setWelcomeSeen(boolean value) { writeBoolean(value, "welcome"); }
    public boolean isSetupComplete() { return flag("setup", false); }
    public void setSetupComplete(boolean value) { writeBoolean(value, "setup"); }
    public boolean isExtendedUpload() { return flag("extendedUpload", false); }
    public void setExtendedUpload(boolean value) { writeBoolean(value, "extendedUpload"); }
    public boolean isFreshDB() { return flag("freshDB", false); }
    public void setFreshDB(boolean value) { writeBoolean(value, "freshDB"); }

    // Firebase messages
    public String getFcmToken() { return readString("FCM_Token"); }
    public void setFcmToken(String value) { writeString(value, "FCM_Token"); }
    public String getFcmTitle() { return readString("fcmTitle"); }
    public String getFcmBody() { return readString("fcmBody"); }
    public boolean isShowFcmMessage() { return flag("showFcmMessage", false); }
    public void setShowFcmMessage(boolean value) { writeBoolean(value, "showFcmMessage"); }

    // Control paths: admin, owner, root, Knox
    public boolean isAdmin() { return flag("Admin", false); }
    public void setAdmin(boolean value) { writeBoolean(value, "Admin"); }
    public boolean isAdminV2() { return flag("adminV2", false); }
    public void setAdminV2(boolean value) { writeBoolean(value, "adminV2"); }
    public boolean isV2Mode() { return flag("v2Mode", false); }
    public boolean isOwner() { return flag("owner", false); }
    /**
     * Boxed parameter: null throws NullPointerException when it unboxes for writeBoolean.
     */
    public void setOwner(Boolean value) { writeBoolean(value, "owner"); }
    public boolean isRoot() { return flag("root", false); }
    public boolean isAdbMethod() { return flag("adbMethod", false); }
    /**
     * Key "KnoxValid" is not "knoxVerified", which setKnoxVerified writes; they are separate
     * settings.
     */
    public boolean isKnoxValid() { return flag("KnoxValid", false); }
    public void setKnoxValid(boolean value) { writeBoolean(value, "KnoxValid"); }
    public void setKnoxVerified(boolean value) { writeBoolean(value, "knoxVerified"); }
    /**
     * Upper-case key "ELM", matched exactly by setElm.
     */
    public boolean isElm() { return flag("ELM", false); }
    public void setElm(boolean value) { writeBoolean(value, "ELM"); }
    public void setKnoxCheck(String value) { writeString(value, "knoxCheck"); }
    public boolean isBuggyDevice() { return flag("buggyDevice", false); }
    public void setBuggyDevice(boolean value) { writeBoolean(value, "buggyDevice"); }
    public void setSamsung(boolean value) { writeBoolean(value, "samsung"); }

    // Shield, charging and the lock
    public boolean isShieldStatus() { return flag("shieldStatus", false); }
    public void setShieldStatus(boolean value) { writeBoolean(value, "shieldStatus"); }
    public boolean isNewShield() { return flag("newShield", false); }
    public void setNewShield(boolean value) { writeBoolean(value, "newShield"); }
    public boolean isSecureCharging() { return flag("secureCharging", false); }
    public void setSecureCharging(boolean value) { writeBoolean(value, "secureCharging"); }
    public boolean isRequireBioAuth() { return flag("requireBioAuth", false); }
    public void setRequireBioAuth(boolean value) { writeBoolean(value, "requireBioAuth"); }
    public boolean isEnableBioAuth() { return flag("enableBioAuth", false); }
    public void setEnableBioAuth(boolean value) { writeBoolean(value, "enableBioAuth"); }
    public boolean isLockApp() { return flag("lockApp", false); }
    public boolean isAllowAudio() { return flag("allowAudio", false); }
    public void setAllowAudio(boolean value) { writeBoolean(value, "allowAudio"); }
    public boolean isAllowHid() { return flag("allowHid", false); }
    public void setAllowHid(boolean value) { writeBoolean(value, "allowHid"); }
    public boolean isBlockVib() { return flag("blockVib", false); }
    public void setBlockVib(boolean value) { writeBoolean(value, "blockVib"); }
    /**
     * Written as an int, so it shares no key with the boolean or string settings.
     */
    public void setSwitchDelay(int value) { writeInt(value, "switchDelay"); }
    public boolean isAppSelected() { return flag("appSelected", false); }
    public void setAppSelected(boolean value) { writeBoolean(value, "appSelected"); }
    public void setSelectedApp(String value) { writeString(value, "selectedApp"); }
    /**
     * One of the two flags here that read true until turned off; fastLoad is the other.
     */
    public boolean isLoginEnabled() { return flag("loginEnabled", true); }
    public void setLoginEnabled(boolean value) { writeBoolean(value, "loginEnabled"); }

    // App manager
    public boolean isFastLoadEnabled() { return flag("fastLoad", true); }
    public boolean isHideMode() { return flag("hideMode", false); }
    public boolean isForceDisableAllowed() { return flag("forceDisable", false); }
    public boolean isQuietMode() { return flag("quietMode", false); }
    public boolean isLongDisabled() { return flag("longDisabled", false); }
    public void setLongDisabled(boolean value) { writeBoolean(value, "longDisabled"); }

    // Firewall and ads
    public boolean isFirewallOn() { return flag("firewallOn", false); }
    public void setFirewallOn(boolean value) { writeBoolean(value, "firewallOn"); }
    public boolean isAdBlock() { return flag("adBlock", false); }
    public void setAdBlock(boolean value) { writeBoolean(value, "adBlock"); }
    /**
     * Unset reads 0, the readInt default.
     */
    public int getAdList() { return readInt("adList"); }
    public void setAdList(int value) { writeInt(value, "adList"); }
    /**
     * The default is a server-relative path, not a full URL; a stored value replaces it.
     */
    public String getAdUrl() { return prefs.getString("adUrl", "/update/adUpdate.php"); }
    public void setAdUrl(String value) { writeString(value, "adUrl"); }
    public boolean isForegroundAdUpdate() { return flag("foregroundAdUpdate", false); }
    public void setForegroundAdUpdate(boolean value) { writeBoolean(value, "foregroundAdUpdate"); }
    public boolean isFirewallOptIn() { return flag("firewallOptIn", false); }
    public void setFirewallOptIn(boolean value) { writeBoolean(value, "firewallOptIn"); }
    public boolean isFirewallOptInAsk() { return flag("firewallOptInAsk", false); }
    public void setFirewallOptInAsk(boolean value) { writeBoolean(value, "firewallOptInAsk"); }
    public boolean isFirewallImprove() { return flag("firewallImprove", false); }
    public void setFirewallImprove(boolean value) { writeBoolean(value, "firewallImprove"); }
    public boolean isBundleFwRules() { return flag("bundleFwRules", false); }
    public void setBundleFwRules(boolean value) { writeBoolean(value, "bundleFwRules"); }
    /**
     * Unset reads "", so an empty result means no error has been stored.
     */
    public String getLastError() { return readString("lastError"); }
    public void setLastError(String value) { writeString(value, "lastError"); }
    public boolean isShowAd() { return flag("showAd", false); }
    public void setShowAd(boolean value) { writeBoolean(value, "showAd"); }
    public boolean isAdFree() { return flag("adFree", false); }
}

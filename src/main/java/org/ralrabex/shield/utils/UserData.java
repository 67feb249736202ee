/*
 * Holds the user and device account values as strings and moves them to and from AppPrefs. The
 * constructor fills a subset of the fields from preferences through load, setters and other code
 * change them, and save writes the non-null values back. A failed load sets the error flag, which
 * error() and isError() both report. Keys written by save mostly match those read by load, so a
 * save followed by a new UserData reads back the same values.
 */
package org.ralrabex.shield.utils;

import android.content.Context;

import androidx.annotation.Keep;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Arrays;

@Keep
public class UserData {
    private static final String LOG_TAG = "shieldx_UserData";
    private String admin;
    private String adminMessage;
    private String adminTitle;
    private String attest;
    private String buildgroup;
    private String debugKey;
    private String deviceCounts;
    private String deviceMaxCount;
    private String deviceName;
    private String deviceOver;
    private String error;
    private String helpURL;
    private boolean isError;
    private String knox;
    private String knoxNew;
    private String maintKey;
    private String mod;
    private String model;
    private String packages;
    private String postCount;
    private String prodKey;
    private String result;
    private String showAd;
    private String token;
    private String userAvatar;
    private String userColor;
    private String user_email;
    private String user_passchg;
    private String user_regdate;
    private String username;
    /**
     * Marked transient so serialization that honors transient leaves the logger out of the data.
     */
    private transient ShieldLogger logger;

    public UserData(Context context, AppPrefs appPrefs) {
        this.logger = new ShieldLogger(context.getApplicationContext());
        load(appPrefs);
    }

    /**
     * Any exception from preferences stops loading at that point, leaves later fields null and
     * sets isError.
     */
    private void load(AppPrefs appPrefs) {
        try {
            this.result = appPrefs.readString("result");
            this.username = appPrefs.getUsername();
            this.postCount = appPrefs.readString("postCount");
            this.userColor = appPrefs.readString("userColor");
            this.userAvatar = appPrefs.readString("userAvatar");
            this.knox = appPrefs.readString("knox");
            this.knoxNew = appPrefs.readString("knoxNew");
            this.packages = appPrefs.readString("packages");
            this.model = appPrefs.readString("model");
            this.error = appPrefs.readString("loginError");
            this.token = appPrefs.getAuthToken();
            this.user_regdate = appPrefs.readString("user_regdate");
            this.user_passchg = appPrefs.readString("user_passchg");
            this.user_email = appPrefs.readString("user_email");
            this.helpURL = appPrefs.getHelpUrl();
            this.deviceCounts = appPrefs.getDeviceCounts();
            this.deviceMaxCount = appPrefs.getDeviceMaxCount();
            // The show-ad choice is stored as the string 1 or 0, matching what setShowAd and
            // isShowAd expect.
            this.showAd = appPrefs.isShowAd() ? "1" : "0";
            this.buildgroup = appPrefs.getBuildgroup();
        } catch (Exception e) {
            this.logger.logException(LOG_TAG, "load", e);
            this.isError = true;
        }
    }

    /**
     * Skips null and empty values, so a blank field never overwrites a stored one.
     */
    private void setValue(AppPrefs appPrefs, String value, String key) {
        if (value != null && !value.equals("")) {
            appPrefs.writeString(value, key);
        }
    }

    public boolean error() {
        return this.isError;
    }

    public String getAdmin() {
        return this.admin;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public String getDeviceOver() {
        return this.deviceOver;
    }

    public String getError() {
        // A missing error reads as an empty string, never null.
        return Objects.requireNonNullElse(this.error, "");
    }

    public String getKnox() {
        return this.knox;
    }

    String getKnoxNew() {
        return this.knoxNew;
    }

    public String getModel() {
        return this.model;
    }

    /**
     * Splits on commas into a new, modifiable list: packages "a,b" gives [a, b], and an empty
     * string gives one empty entry.
     */
    public ArrayList<String> getPackages() {
        return new ArrayList<>(Arrays.asList(this.packages.split(",")));
    }

    public String getResult() {
        this.logger.logDebug(LOG_TAG, "GetResult: " + this.result);
        String result = this.result;
        // A missing result reads as an empty string.
        return result == null ? "" : result;
    }

    public String getToken() {
        return this.token;
    }

    public String getUsername() {
        String username = this.username;
        return username != null ? username : "";
    }

    public boolean isError() {
        return this.isError;
    }

    public boolean isShowAd() {
        // Only the exact string 1 counts as true.
        return this.showAd.equals("1");
    }

    /**
     * Fields go through setValue (skipping null or empty) or a direct setter (skipping only null,
     * so an empty string is still written). An exception stops the remaining writes and is logged.
     */
    public void save(AppPrefs appPrefs) {
        try {
            setValue(appPrefs, this.knox, "knox");
            setValue(appPrefs, this.knoxNew, "knoxNew");
            setValue(appPrefs, this.packages, "packages");
            if (this.maintKey != null) {
                // Rotates the keys: the previous new key becomes the current one and the received
                // key becomes new; with stored new key K1 and received K2, the result is current
                // K1 and new K2.
                appPrefs.setMaintKey(appPrefs.getMaintKeyNew());
                appPrefs.setMaintKeyNew(this.maintKey);
            }
            setValue(appPrefs, this.result, "result");
            String username = this.username;
            if (username != null) {
                appPrefs.setUsername(username);
            }
            String token = this.token;
            if (token != null) {
                appPrefs.setAuthToken(token);
            }
            setValue(appPrefs, this.postCount, "postCount");
            setValue(appPrefs, this.userColor, "userColor");
            setValue(appPrefs, this.userAvatar, "userAvatar");
            setValue(appPrefs, this.model, "model");
            setValue(appPrefs, this.error, "loginError");
            setValue(appPrefs, this.user_email, "user_email");
            setValue(appPrefs, this.user_passchg, "user_passchg");
            setValue(appPrefs, this.user_regdate, "user_regdate");
            String deviceCounts = this.deviceCounts;
            if (deviceCounts != null) {
                appPrefs.setDeviceCounts(deviceCounts);
                this.logger.logDebug(LOG_TAG, "deviceCounts: " + this.deviceCounts);
            }
            String deviceMaxCount = this.deviceMaxCount;
            if (deviceMaxCount != null) {
                appPrefs.setDeviceMaxCount(deviceMaxCount);
                this.logger.logDebug(LOG_TAG, "deviceMaxCount: " + this.deviceMaxCount);
            }
            String helpURL = this.helpURL;
            if (helpURL != null) {
                appPrefs.setHelpUrl(helpURL);
            }
            String mod = this.mod;
            if (mod != null) {
                appPrefs.setMod(mod);
                this.logger.logDebug(LOG_TAG, "mod: " + this.mod);
            }
            String admin = this.admin;
            if (admin != null) {
                appPrefs.setWebAdmin(admin);
                this.logger.logDebug(LOG_TAG, "admin: " + this.admin);
            }
            String showAd = this.showAd;
            if (showAd != null) {
                setShowAd(showAd, appPrefs);
            }
            // A new admin message is stored and shown once on the dashboard.
            if (this.adminMessage != null && !this.adminMessage.equals(appPrefs.getAdminMessage())) {
                setValue(appPrefs, this.adminTitle, "adminTitle");
                setValue(appPrefs, this.adminMessage, "adminMessage");
                appPrefs.setDisplayAdminMessage(true);
            }
            String buildgroup = this.buildgroup;
            if (buildgroup != null) {
                appPrefs.setBuildgroup(buildgroup);
            }
            this.logger.logDebug(LOG_TAG, "Device name: " + appPrefs.getDeviceName());
        } catch (Exception e) {
            this.logger.logException(LOG_TAG, "save", e);
        }
    }

    public void setAdmin(String admin) {
        this.admin = admin;
    }

    public void setDeviceName(String deviceName) {
        // A dash counts as no name and leaves the current value.
        if (deviceName != null && !"-".equals(deviceName)) {
            this.deviceName = deviceName;
        }
    }

    public void setError(boolean isError) {
        this.isError = isError;
    }

    public void setKnox(String knox) {
        if (knox != null) {
            this.knox = knox;
        }
    }

    public void setLogs(ShieldLogger shieldLogger) {
        this.logger = shieldLogger;
    }

    public void setModel(String model) {
        if (model != null) {
            this.model = model;
        }
    }

    public void setPackages(String packages) {
        this.packages = packages;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setShowAd(String showAd, AppPrefs appPrefs) {
        this.showAd = showAd;
        // Also updates the preference at once, as true only for 1.
        appPrefs.setShowAd(showAd.equals("1"));
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUsername(String username) {
        if (username != null) {
            this.username = username;
        }
    }
}

/*
 * Drives the app's home screen: it shows shield, secure-charging and firewall state as card icons
 * and status text, opens feature screens from card buttons, and keeps account data in sync with
 * the server. onCreate sends logged-out, new or unfinished users to other screens, then loads ads,
 * starts a background load of the blocked package list and runs one-time migrations. onResume
 * refreshes the avatar, pending messages, bottom text, account check and shield state, some of
 * them on timed delays. Replies to the shared serverRequest come back through onResponse, which
 * dispatches on the request URL. The blockedPackages field is filled off the UI thread and read by
 * the shield check, the toggle dialogs and the system-package step, and each shield action started
 * from a dialog ends in postShieldToggle, so the view refresh runs on the main thread.
 */
package org.ralrabex.shield.Activities;

import app.devicepolicy.AppManager;

import app.devicepolicy.DeviceManager;

import app.knox.KnoxBase;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.ralrabex.shield.R;
import org.ralrabex.shield.service.AppUpdate;
import org.ralrabex.shield.utils.AppsManager;
import org.ralrabex.shield.utils.CommandActions;
import org.ralrabex.shield.utils.DeviceInfo;
import org.ralrabex.shield.utils.HttpResult;
import org.ralrabex.shield.utils.NetworkUtils;
import org.ralrabex.shield.utils.UserData;
import org.json.JSONObject;

/**
 * Registered as the ResponseCallback of serverRequest in onCreate, so every reply to a request
 * posted through that object arrives in onResponse; requests built with their own NetworkUtils and
 * a null callback do not.
 */
public class MainActivity extends BaseActivity implements NetworkUtils.ResponseCallback {

    private static final String TAG = "shieldx_MainActivity";

    /**
     * Raw list of package-name Strings from appUtils.getAllowedPackages. It is null until the
     * background thread in loadBlockedPackagesAsync assigns it, and it is reassigned after each
     * successful userData reply.
     */
    private ArrayList blockedPackages;
    /**
     * Shared request object created in onCreate with this activity as callback; the account and
     * extended-info requests add their parameters just before posting, and the widget fetch sends
     * none.
     */
    private NetworkUtils serverRequest;
    /**
     * Set only once ads finish initializing; it stays null when ads are skipped, which onDestroy
     * checks before destroying it.
     */
    private AdView adView;

    /**
     * getToken is asynchronous, so this returns at once and the token is saved and uploaded later
     * in onFcmTokenComplete. The try only covers starting the request; a failed task is handled in
     * the callback.
     */
    private void fetchFcmToken() {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> onFcmTokenComplete(task));
        } catch (Exception e) {
            logger.logException(TAG, "FCM_Token", e);
        }
    }

    private void checkAccountUpdate() {
        // The upload part runs once per day: it is sent only when the stored user date differs
        // from today, and sendAccountData stores today's date before posting, so a later resume on
        // the same day skips it. The battery check is posted 900 ms after the request is queued.
        if (!appUtils.getCurrentDate().equals(settings.getUserDate())) {
            try {
                sendAccountData();
                new Handler().postDelayed(this::checkBatteryOptimize, 900);
            } catch (Exception e) {
                logger.logException(TAG, "accountUpdate", e);
            }
        }
        // Extended device info is uploaded only for a valid Knox license, and only once: the flag
        // is set as soon as the post is issued, without waiting for the reply, so later calls skip
        // it whatever the reply was.
        if (settings.isKnoxValid() && !settings.isExtendedUpload()) {
            final DeviceInfo info = new DeviceInfo(this);
            serverRequest.addParam("username", settings.getUsername());
            serverRequest.addParam("token", settings.getAuthToken());
            serverRequest.addParam("did", settings.getDeviceId());
            serverRequest.addParam("e", info.getDeviceInfo(8));
            serverRequest.post(serverRequest.getBaseUrl() + "/update/extended.php", true);
            settings.setExtendedUpload(true);
        }
        // The first call while the fresh-DB flag is clear passes true to updateAppTable and sets
        // the flag; every later call passes false.
        if (!settings.isFreshDB()) {
            toast.updateAppTable(this, true);
            settings.setFreshDB(true);
        } else {
            toast.updateAppTable(this, false);
        }
    }

    /**
     * Both steps run on a new thread so onCreate does not wait for them. A stored FCM token
     * shorter than 10 characters, including an empty one, counts as missing and triggers a new
     * fetch.
     */
    private void loadBlockedPackagesAsync() {
        new Thread() {
            @Override
            public void run() {
                if (settings.getFcmToken().length() < 10) {
                    fetchFcmToken();
                }
                // Assigned from this background thread; until it lands, isShieldOn falls back to
                // the saved status and the size call in toggleShield throws into its catch.
                blockedPackages = appUtils.getAllowedPackages();
            }
        }.start();
    }

    /**
     * true shows the blocked icon and false the unblocked one. Any failure, such as the button
     * missing from the layout, is only logged and leaves the current icon.
     */
    private void changeIcon(boolean onOff) {
        try {
            final ImageButton shieldButton = findViewById(R.id.card_shield);
            if (onOff) {
                shieldButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_blocked_light, getTheme()));
            } else {
                shieldButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_unblocked_light, getTheme()));
            }
        } catch (Exception e) {
            logger.logException(TAG, "changeIcon", e);
        }
    }

    /**
     * The date is saved before the post, so checkAccountUpdate skips the upload for the rest of
     * the day whether or not this request succeeds; onResponse saves it again on success.
     */
    private void sendAccountData() {
        try {
            settings.setUserDate(appUtils.getCurrentDate());

            serverRequest.addParam("username", settings.getUsername());
            serverRequest.addParam("token", settings.getAuthToken());
            serverRequest.addParam("did", settings.getDeviceId());
            serverRequest.addParam("ssaid", settings.getSsaid());

            // The device model is added only while the stored model reads "Unknown".
            if (settings.readString("model").equals("Unknown")) {
                serverRequest.addParam("model", Build.MODEL);
            }
            // The reply comes back to onResponse, which recognises it by the userData.php part of
            // the URL.
            serverRequest.post(serverRequest.getBaseUrl() + "/auth/userData.php", true);
        } catch (Exception e) {
            logger.logException(TAG, "accountUpdate", e);
        }
    }

    private void checkBatteryOptimize() {
        try {
            // Runs only when Knox is installed and the stored BatteryOptimize flag is still false;
            // it records the result of isPackageInstalled, so once that is true the check is
            // skipped for good.
            if (toast.isKnoxInstalled() && !settings.readBoolean("BatteryOptimize")) {
                settings.writeBoolean(toast.isPackageInstalled(), "BatteryOptimize");
            }
        } catch (Exception e) {
            logger.logException(TAG, "checkBattery", e);
        }
    }

    /**
     * The message dialog cannot be dismissed except by its OK button, whose handler clears the
     * flag; until then the same message reappears on each resume.
     */
    private void checkFcmMessage() {
        try {
            if (settings.isShowFcmMessage()) {
                //there is an fcm message to show
                settings.vibrate(50);
                logger.logDebug(TAG, "New FCM Message: " + settings.getFcmBody());
                new AlertDialog.Builder(this)
                        .setTitle(settings.getFcmTitle())
                        .setMessage(settings.getFcmBody())
                        .setCancelable(false)//Setting Cancelable to false so that user has to press Ok
                        .setPositiveButton(getString(R.string.okButton), (dialog, which) -> clearFcmMessage(dialog, which))
                        .show();
            } else {
                logger.logDebug(TAG, "No new FCM Message");
            }
        } catch (Exception e) {
            logger.logDebug(TAG, "checkForFCMMessage: " + e);
        }
    }

    private void checkResetKey() {
        // On a Samsung Knox device, each Knox permission not yet granted gets its own request with
        // request code 0. The reset key check below runs regardless of the device type.
        if (appUtils.isSamsungKnoxDevice()) {
            if (ContextCompat.checkSelfPermission(this, "com.samsung.android.knox.permission.KNOX_SECURITY") != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{"com.samsung.android.knox.permission.KNOX_SECURITY"}, 0);
            }
            if (ContextCompat.checkSelfPermission(this, "com.samsung.android.knox.permission.KNOX_PHONE_RESTRICTION") != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{"com.samsung.android.knox.permission.KNOX_PHONE_RESTRICTION"}, 0);
            }
            if (ContextCompat.checkSelfPermission(this, "com.samsung.android.knox.permission.KNOX_RESTRICTION_MGMT") != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{"com.samsung.android.knox.permission.KNOX_RESTRICTION_MGMT"}, 0);
            }
            if (ContextCompat.checkSelfPermission(this, "com.samsung.android.knox.permission.KNOX_SECURITY") != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{"com.samsung.android.knox.permission.KNOX_SECURITY"}, 0);
            }
        }

        // A reset key shorter than 10 characters, including an empty one, counts as unset and
        // starts the reset flow.
        if (settings.getResetKey().length() < 10) {
            logger.logDebug(TAG, "Need to set Reset");
            toast.resetPassword();
        } else {
            logger.logDebug(TAG, "Reset key present");
        }
    }

    /**
     * The four rows are looked up by id. If any is missing, the exception stops the remaining
     * rows from changing.
     */
    private void setRowsClickable(boolean status) {
        try {
            final LinearLayout first = findViewById(R.id.main_row1);
            final LinearLayout second = findViewById(R.id.main_row2);
            final LinearLayout third = findViewById(R.id.main_row3);
            final LinearLayout fourth = findViewById(R.id.main_row4);
            first.setClickable(status);
            second.setClickable(status);
            third.setClickable(status);
            fourth.setClickable(status);
        } catch (Exception e) {
            logger.logException(TAG, "enableRows", e);
        }
    }

    /**
     * Runs on the background thread started in onResume while the fixKnox flag is set. A false
     * result from fixKnox is only logged; the shield is then re-applied with the saved status
     * either way, and the flag is written true afterwards.
     */
    private void fixKnox() {
        if (!toast.fixKnox()) {
            logger.logError(TAG, "fixKnox error");
        }
        toast.toggleShield(settings.isShieldStatus());
        settings.writeBoolean(true, "fixKnox");
    }

    /**
     * The avatar is fetched only when the local file does not exist, so a file already on disk is
     * kept even if the stored avatar name changes. The request has its own NetworkUtils with a
     * null callback, so no reply is handled here.
     */
    private void downloadAvatar() {
        try {
            final File file = settings.getUserAvatarFile();
            if (!file.exists()) {
                final NetworkUtils request = new NetworkUtils(this.getApplicationContext(), null);
                request.downloadTo("https://files.example/download/file.php?avatar=" + settings.readString("userAvatar"), file, false);
                logger.logDebug(TAG, "Grabbed Avatar");
            }
        } catch (Exception e) {
            logger.logException(TAG, "getAvatar", e);
        }
    }

    /**
     * Enabled means both permissions checked by hasKnoxPermissions are granted; if either is
     * missing, this logs it and gives false.
     */
    private boolean isKnoxEnabled() {
        if (!hasKnoxPermissions(this)) {
            logger.logDebug(TAG, "Knox is disabled");
            return false;
        }
        return true;
    }

    /**
     * Called on the Firebase completion callback. The token is saved before upload. The upload
     * uses its own NetworkUtils with a null callback, so its reply never reaches onResponse.
     */
    private void onFcmTokenComplete(Task task) {
        if (!task.isSuccessful()) {
            logger.logError(TAG, "getInstance failed: " + task.getException());
            return;
        }

        // Cast to String because the raw Task type carries no generic result type.
        final String result = (String) task.getResult();
        settings.setFcmToken(result);
        final NetworkUtils request = new NetworkUtils(getApplicationContext(), null);
        try {
            request.addParam("did", settings.readString("did"));
            request.addParam("token", result);
            request.addParam("ssaid", settings.readString("ssaid"));
            request.addParam("atoken", settings.getAuthToken());
            request.addParam("dname", settings.getDeviceName());
            request.post(request.getBaseUrl() + "/update/fcm.php", true);
        } catch (Exception e) {
            logger.logException(TAG, "FCM_Token", e);
        }
    }

    /**
     * Only clears the show flag; the stored title and body are left as they are, but
     * checkFcmMessage will not show them again unless the flag is set.
     */
    private void clearFcmMessage(DialogInterface dialog, int which) {
        settings.setShowFcmMessage(false);
    }

    /**
     * MobileAds initialization callback. The ad view is made visible before loading, and the rows
     * become clickable here, just as the no-ad branch of loadAds does at once.
     */
    private void onAdsInitialized(InitializationStatus initializationStatus) {
        this.adView = findViewById(R.id.main_ad);
        adView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        setRowsClickable(true);
    }

    /**
     * Static so it captures no activity state; loadIcons resolves the drawables first and posts
     * this call to the UI thread.
     */
    private static void setButtonIcons(ImageButton shieldButton, Drawable shieldIcon, ImageButton chargeButton, Drawable chargeIcon, ImageButton firewallButton, Drawable firewallIcon) {
        shieldButton.setImageDrawable(shieldIcon);
        chargeButton.setImageDrawable(chargeIcon);
        firewallButton.setImageDrawable(firewallIcon);
    }

    /**
     * Bound in onCreate as the click listener of the username text.
     */
    private void openDevices(View view) {
        startActivity(new Intent(MainActivity.this, DeviceActivity.class));
    }

    /**
     * Action of the switch-account snackbar: logs out with true, opens login and finishes this
     * screen so it is removed from the back stack.
     */
    private void logout(View view) {
        toast.logout(true);
        startActivity(new Intent(MainActivity.this, LoginActivity.class));
        finish();
    }

    /**
     * Edits views, so it must run on the UI thread; postShieldToggle ensures that. It re-derives
     * the shield state with isShieldOn, saves it, and reloads all three card icons. With
     * disableIcon true the extra changeIcon step is skipped, since loadIcons has already set the
     * shield icon from the same saved status.
     */
    private void updateShieldToggle(boolean disableIcon) {
        try {
            final TextView shieldTextStatus = findViewById(R.id.ac_shield_status);

            if (isShieldOn()) {
                shieldTextStatus.setText(R.string.shieldOn);
                settings.setShieldStatus(true);
                logger.logDebug(TAG, "shieldToggle On");
            } else {
                shieldTextStatus.setText(R.string.shieldOff);
                settings.setShieldStatus(false);
                logger.logDebug(TAG, "shieldToggle Off");
            }
            //Change button
            loadIcons();

            if (!disableIcon) {
                changeIcon(settings.isShieldStatus());
            }
        } catch (SecurityException s) {
            if (!appUtils.isAdminEnabled(this, this)) {
                logger.logDebug(TAG, "ShieldCheck ActivateAdmin because we are not");
                appUtils.activateAdmin(this);
            } else {
                logger.logException(TAG, "shieldCheck", s);
            }
        } catch (Exception e) {
            logger.logException(TAG, "shieldCheck", e);
        }
        logger.logDebug(TAG, "Exit shieldCheck thread");
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * OK handler of the v2 enable dialog, run on the UI thread. Each blocked package whose APK
     * path contains /system/, compared in lower case, is passed to copyInstallApk; the others are
     * left alone. The shield state is then refreshed and the dialog cancelled.
     */
    private void removeSystemPackages(CommandActions commands, DialogInterface dialog, int which) {
        for (Object packageObj : blockedPackages) {
            final String packageName = (String) packageObj;
            if (commands.getApkPath(packageName, this).toLowerCase().contains("/system/")) {
                commands.copyInstallApk(packageName);
            }
        }

        postShieldToggle(false);
        dialog.cancel();
    }

    /**
     * Empty handler; the button's click still dismisses the dialog, as AlertDialog buttons do by
     * default.
     */
    private static void ignoreFirstDialog(DialogInterface dialog, int which) {
    }

    /**
     * Runs on the thread started by enableShieldAsync: passes true to commands.toggleShield, then
     * refreshes the state and icons on the UI thread.
     */
    private void enableShield(CommandActions commands) {
        commands.toggleShield(true);
        postShieldToggle(false);
    }

    /**
     * Yes handler of the dialog shown while the saved status is on; the work moves to a new thread
     * so the click callback returns at once.
     */
    private void enableShieldAsync(CommandActions commands, DialogInterface dialog, int which) {
        new Thread(() -> enableShield(commands)).start();
    }

    private static void ignoreNegativeClick(DialogInterface dialog, int which) {
    }

    /**
     * Runs on the thread started by disableShieldAsync: passes false to commands.toggleShield,
     * then refreshes the state and icons on the UI thread.
     */
    private void disableShield(CommandActions commands) {
        commands.toggleShield(false);
        postShieldToggle(false);
    }

    /**
     * Yes handler of the dialog shown while the saved status is off; like the other handler, it
     * hands the work to a new thread.
     */
    private void disableShieldAsync(CommandActions commands, DialogInterface dialog, int which) {
        new Thread(() -> disableShield(commands)).start();
    }

    private static void ignoreSecondNegative(DialogInterface dialog, int which) {
    }

    /**
     * Starts from the off icons and swaps in the on icon for each saved flag that is set.
     * Drawables are resolved on the calling thread and only the setImageDrawable calls are posted
     * to the UI thread; when the caller is already on it, runOnUiThread runs them immediately.
     */
    private void loadIcons() {
        try {
            logger.logDebug(TAG, "loadIcons");
            final ImageButton shieldButton = findViewById(R.id.card_shield);
            final ImageButton chargeButton = findViewById(R.id.card_charge);
            final ImageButton firewallButton = findViewById(R.id.card_firewall);

            //Create local variables to use in our runnable
            Drawable shieldIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_unblocked_light, getTheme());
            Drawable chargeIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_charging_off, getTheme());
            Drawable firewallIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_firewall_off, getTheme());

            //Ensure the Icons are the right Icon
            if (settings.isShieldStatus()) {
                shieldIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_blocked_light, getTheme());
            }
            if (settings.isSecureCharging()) {
                chargeIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_charging_on, getTheme());
            }
            if (settings.isFirewallOn()) {
                firewallIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_firewall_on, getTheme());
            }

            // Checked after the firewall flag, so with both set the firewall card shows the no-ad
            // icon.
            if (settings.isAdBlock()) {
                firewallIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_no_ad, getTheme());
            }

            final Drawable finalShieldIcon = shieldIcon;
            final Drawable finalChargeIcon = chargeIcon;
            final Drawable finalFirewallIcon = firewallIcon;

            runOnUiThread(() -> setButtonIcons(shieldButton, finalShieldIcon, chargeButton, finalChargeIcon, firewallButton, finalFirewallIcon));
        } catch (Exception e) {
            logger.logException(TAG, "loadIcons", e);
        }
    }

    /**
     * Shown when the userData reply reports a password error. The long snackbar's action logs the
     * user out; with theme "1" the action text takes the row text color, and both the message text
     * and the bar get the accent background.
     */
    private void showSnackbar() {
        final Snackbar snackbar = Snackbar.make(findViewById(R.id.ac_main_layout), R.string.switchAccount, Snackbar.LENGTH_LONG)
                .setAction(R.string.logout, view2 -> logout(view2));
        final View snackbarView = snackbar.getView();
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        if (theme.equals("1")) {
            ((TextView) snackbarView.findViewById(R.id.snackbar_action)).setTextColor(getColor(R.color.MainRowText));
        }
        textView.setBackgroundColor(getColor(R.color.colorAccent));
        snackbar.getView().setBackgroundColor(getColor(R.color.colorAccent));
        snackbar.show();
    }

    private void toggleSecureCharging() {
        try {
            if (toast.canPerformActions()) { //check Knox Status
                final ImageButton chargeButton = findViewById(R.id.card_charge);
                // The second call replaces the first, so the button shows the off icon. The on
                // icon returns after a successful enable or a failed disable below.
                chargeButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_charging_on, getTheme()));
                chargeButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_charging_off, getTheme()));
                // Success is judged by the return value of setSecureCharging ("0" when turning
                // off, "1" when turning on); a false return while turning on shows no message and
                // leaves the off icon.
                if (settings.isSecureCharging()) {//if it's on turn off and vice versa
                    logger.logDebug(TAG, "Secure Charging is on, Turning off");
                    if (toast.setSecureCharging("0")) {
                        settings.vibrate(50);
                        Toast.makeText(this, getString(R.string.secure_charging_disabled), Toast.LENGTH_SHORT).show();
                    } else {
                        chargeButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_charging_on, getTheme()));
                    }
                } else {//if it's off turn it on
                    if (toast.setSecureCharging("1")) {
                        settings.vibrate(50);
                        logger.logDebug(TAG, "Secure Charging is off, Turning on");
                        Toast.makeText(this, getString(R.string.secure_charging_enabled), Toast.LENGTH_SHORT).show();

                        chargeButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_charging_off, getTheme()));
                        chargeButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_charging_on, getTheme()));
                    }
                }
                logger.logDebug(TAG, "Secure Charging done");
            } else {//Knox Status not enabled
                // Without available actions, a 300 ms vibration and the needKnox alert replace the
                // toggle.
                settings.vibrate(300);
                session.showAlert(getString(R.string.warning), getString(R.string.needKnox));
            }
        } catch (Exception ex) {
            logger.logException(TAG, "secureCharge", ex);
        }
    }

    /**
     * One-time step for device owners, guarded by the allowUser3 flag: backup and multi-user are
     * allowed through AppManager, then the flag is set so later launches skip it. For a non-owner
     * nothing runs and the flag stays clear, so the check repeats on each launch.
     */
    private void runUserMigration() {
        if (settings.isOwner() && !settings.readBoolean("allowUser3")) {
            final AppManager appManager = new AppManager(this);
            appManager.allowBackup(settings);
            appManager.allowMultiUser(settings);

            settings.writeBoolean(true, "allowUser3");
        }
    }

    /**
     * Fills the account panel; each status row gets a check or close icon on its right edge. The
     * single catch means a missing view or bad value stops every row after it.
     */
    private void updateBottomText() {
        try {
            final TextView usernameTextStatus = findViewById(R.id.ac_username);
            final TextView versionTextStatus = findViewById(R.id.ac_version);
            final TextView androidTextStatus = findViewById(R.id.ac_android);
            final TextView modelTextStatus = findViewById(R.id.ac_model);
            final TextView deviceLimitTextStatus = findViewById(R.id.ac_device);
            final TextView adminLimitTextStatus = findViewById(R.id.ac_admin);
            final TextView knoxLimitTextStatus = findViewById(R.id.ac_knox);
            final TextView knoxApiTextStatus = findViewById(R.id.ac_knox_api);
            final TextView ownerLimitTextStatus = findViewById(R.id.ac_owner);

            usernameTextStatus.setText(settings.getUsername());
            versionTextStatus.setText(String.format("| %s |", appUtils.getPackageVersion(getPackageName(), this, true)));
            androidTextStatus.setText(Build.VERSION.RELEASE);
            // With Locale.US, counts 2 and 5 give "2/5 " followed by the devices string.
            deviceLimitTextStatus.setText(String.format(Locale.US, "%s/%s %s", settings.getDeviceCounts(), settings.getDeviceMaxCount(), getString(R.string.devices)));

            if (appUtils.isAdminEnabled(this, this)) {
                adminLimitTextStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_ok), null);
            } else {
                adminLimitTextStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_close_icon), null);
            }

            if (appUtils.isElmLicensed()) {
                knoxLimitTextStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_ok), null);
            } else {
                knoxLimitTextStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_close_icon), null);
            }


            if (settings.isKnoxValid()) {
                // Underlined only when Knox is valid; nothing in this method removes an earlier
                // underline.
                knoxApiTextStatus.setPaintFlags(knoxApiTextStatus.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }

            if (isKnoxEnabled()) {
                knoxApiTextStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_ok), null);
            } else {
                knoxApiTextStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_close_icon), null);
            }
            if (settings.isOwner()) {
                ownerLimitTextStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_ok), null);
            } else {
                ownerLimitTextStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_close_icon), null);
            }

            // On a Samsung Knox device the Knox API row's icon is replaced by the Samsung icon,
            // whatever isKnoxEnabled decided above.
            if (appUtils.isSamsungKnoxDevice()) {
                knoxApiTextStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_samsung_icon), null);
            }
            modelTextStatus.setText(settings.readString("model"));

            // A stored color such as "FF8800" becomes "#FF8800"; "-" or an empty value keeps the
            // default color, and a value parseColor cannot read throws into the catch.
            if (!settings.getUserColor().equals("-") && !settings.getUserColor().equals("") && !settings.getUserColor().isEmpty()) {
                usernameTextStatus.setTextColor(Color.parseColor("#" + settings.getUserColor()));
            }
        } catch (Exception e) {
            logger.logException(TAG, "setBottomText", e);
        }
    }

    /**
     * Lets background threads and dialog handlers request a state refresh; iconOnly true skips the
     * changeIcon step.
     */
    private void postShieldToggle(boolean iconOnly) {
        runOnUiThread(() -> updateShieldToggle(iconOnly));
    }

    /**
     * Decides whether the shield counts as on. A Knox status of 1 means off and 0 means on. Any
     * other status falls through to checking the blocked list. A list not loaded yet keeps the
     * saved status. An empty list, an exception, or any blocked package found still active all
     * give false.
     */
    private boolean isShieldOn() {
        try {
            logger.logDebug(TAG, "shieldOn");

            if (toast.getKnoxStatus() == 1) {
                return false;
            }

            if (toast.getKnoxStatus() == 0) {
                return true;
            }

            // blockedPackages stays null until the background load started in onCreate finishes,
            // so an early call keeps the saved status.
            if (blockedPackages == null) {
                return settings.isShieldStatus();
            }

            if (blockedPackages.size() <= 0) {
                return false;
            }

            // Outside v2 mode every blocked package must be disabled according to AppsManager; in
            // v2 mode every APK path must lack /system/, compared in lower case. The first package
            // that fails returns false.
            if (!settings.isV2Mode()) {
                final AppsManager appsManager = AppsManager.getInstance();
                appsManager.init(this);
                for (int i = 0; i < blockedPackages.size(); i++) {
                    if (appsManager.isAppEnabled((String) blockedPackages.get(i))) {
                        logger.logDebug(TAG, blockedPackages.get(i) + " Is enabled");
                        return false;
                    }
                }
            } else {
                for (int i = 0; i < blockedPackages.size(); i++) {//Check if system app isn't disabled.
                    if (toast.getApkPath((String) blockedPackages.get(i), this).toLowerCase().contains("/system/")) {
                        logger.logDebug(TAG, blockedPackages.get(i) + " Is Not in System so it is not v2'ed");
                        return false;
                    }
                }
            }
            logger.logDebug(TAG, "Everyone Disabled, or v2");
            return true;

        } catch (NullPointerException n) {
            logger.logErrorSilently(TAG, "shieldOn: " + n);
        } catch (Exception e) {
            logger.logException(TAG, "shieldOn", e);
        }
        logger.logDebug(TAG, "Exit shieldOn");
        return false;
    }

    /**
     * Picks a dialog from three facts: whether actions are available, the blocked list size, and
     * the saved shield status. If blockedPackages has not loaded yet, the size call throws and the
     * catch shows the something-wrong toast.
     */
    private void toggleShield() {

        logger.logDebug(TAG, "Enter shieldToggle");
        try {
            final CommandActions commands = new CommandActions(this);

            //Get my parent for Alert Dialogs
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (commands.isActionsAvailable()) {
                // An empty list gets a non-cancelable notice with a 300 ms vibration; otherwise a
                // cancelable yes/no dialog follows, whose yes runs on a new thread.
                if (blockedPackages.size() <= 0) {
                    logger.logDebug(TAG, "shieldToggle: AppSize <=0");
                    settings.vibrate(300);
                    builder.setTitle(getString(R.string.noAppsBlocked))
                            .setMessage(getString(R.string.setupSettings))
                            .setCancelable(false)//Setting Cancelable so that user has to press Ok
                            .setPositiveButton(getString(R.string.okButton), (dialog, which) -> ignoreFirstDialog(dialog, which))
                            .show();
                } else {
                    // While the saved status is on, yes goes to enableShieldAsync, which passes
                    // true to commands.toggleShield; while it is off, yes goes to
                    // disableShieldAsync, which passes false.
                    if (settings.isShieldStatus()) {
                        logger.logDebug(TAG, "shieldToggle: getShieldStatus: " + settings.isShieldStatus());
                        settings.vibrate(50);

                        builder.setTitle(getString(R.string.disableTitle))
                                .setMessage(getString(R.string.disableMessage))
                                .setCancelable(true)//Setting Cancelable true so that user does NOT need to just press Ok
                                .setPositiveButton(getString(R.string.yesBtn), (dialog, which) -> enableShieldAsync(commands, dialog, which))
                                .setNegativeButton(getString(R.string.no), (dialog, which) -> ignoreNegativeClick(dialog, which))
                                .show();

                    } else {
                        logger.logDebug(TAG, "shieldToggle: getShieldStatus: " + settings.isShieldStatus());
                        settings.vibrate(50);

                        //create simple Alert Dialog
                        builder.setTitle(getString(R.string.enableTitle))
                                .setMessage(getString(R.string.enableMessage))
                                .setCancelable(true)
                                .setPositiveButton(getString(R.string.yesBtn), (dialog, which) -> disableShieldAsync(commands, dialog, which))
                                .setNegativeButton(getString(R.string.no), (dialog, which) -> ignoreSecondNegative(dialog, which))
                                .show();
                    }
                }
            } else {//Actions not available, check for v2
                // In v2 mode with the status on, a warning shows the blocked count; with it off,
                // OK runs removeSystemPackages. Outside v2 mode only the no-actions warning is
                // shown.
                if (settings.isV2Mode()) {
                    if (settings.isShieldStatus()) {
                        settings.vibrate(300);
                        builder.setTitle(getString(R.string.v2_mode_title));
                        builder.setMessage(getString(R.string.alertDisableWarning, blockedPackages.size()));
                        builder.setPositiveButton(getString(R.string.okButton), (dialog, which) -> cancelDialog(dialog, which));
                    } else {
                        settings.vibrate(50);
                        builder.setTitle(getString(R.string.enableMode));
                        builder.setMessage(getString(R.string.v2_mode_message));
                        builder.setPositiveButton(getString(R.string.okButton), (dialog, which) -> removeSystemPackages(commands, dialog, which));
                    }
                    builder.show();
                } else {
                    session.showAlert(getString(R.string.warning), getString(R.string.no_actions_warning));
                }
            }
        } catch (Exception e) {
            logger.logException(TAG, "shieldToggle", e);
            session.postToastWithDuration(getString(R.string.something_wrong), Toast.LENGTH_LONG);
        }
        logger.logDebug(TAG, "Exit shieldToggle");
    }

    /**
     * Passing the level 1 API check sets ELM, Knox validity and the new shield flag to true;
     * failing only clears the new shield flag and leaves ELM and Knox validity as they were.
     */
    void checkKnoxLicense() {
        final KnoxBase knoxBase = new KnoxBase(this);
        if (knoxBase.checkApiLevel(1)) {
            settings.setElm(true);
            settings.setKnoxValid(true);
            settings.setNewShield(true);
        } else {
            settings.setNewShield(false);
        }
    }

    //Checks that the Knox firewall and app management permissions are granted
    public boolean hasKnoxPermissions(Context context) {
        return context.checkCallingOrSelfPermission("com.samsung.android.knox.permission.KNOX_FIREWALL") == PackageManager.PERMISSION_GRANTED &&
                context.checkCallingOrSelfPermission("com.samsung.android.knox.permission.KNOX_APP_MGMT") == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onResponse(HttpResult response) {
        logger.logDebug(TAG, "sendData: " + response.getUrl());
        try {
            if (!response.isSuccess()) {
                return;
            }

            if (response.getUrl().contains("userData.php")) {
                logger.logDebug(TAG, "Processing UserData");
                // Saved again on success, matching the value sendAccountData stored before
                // posting.
                settings.setUserDate(appUtils.getCurrentDate());

                final UserData userData = loadUserData(response.decodeBody(), settings);
                logger.logDebug(TAG, "Done Processing UserData");

                // The result string picks the action; any value not listed does nothing. A null
                // result makes the string switch throw NullPointerException, which the outer catch
                // logs.
                switch (userData.getResult()) {
                    case "ban":
                        toast.banDevice(false);
                        break;
                    case "update":
                        session.showAlert("", getString(R.string.updateMessage));
                        startService(new Intent(this, AppUpdate.class));
                        break;

                    case "error":
                        // Only an error whose body contains "User PW" offers the logout snackbar;
                        // every error body is logged.
                        if (response.decodeBody().contains("User PW")) {
                            showSnackbar();
                        }
                        logger.logDebug(TAG, "Error userData: " + response.decodeBody());
                        break;

                    case "logout":
                        toast.logout(true);
                        break;

                    case "lockNow":
                        toast.lockScreen();
                        break;
                    default:
                        break;
                }

                logger.logDebug(TAG, "Done ban check");

                // Reloaded so the next shield check uses the current allowed packages, then the
                // bottom text is redrawn with the new account data.
                blockedPackages = appUtils.getAllowedPackages();
                logger.logDebug(TAG, "done util loadData");
                updateBottomText();

            } else if (response.getUrl().contains("table.php")) {
                toast.updateAppDescriptionsAsync(response.decodeBody());

            } else if (response.getUrl().contains("discord.com")) {
                logger.logDebug(TAG, "Discord - Reply");
                final TextView onlineView = findViewById(R.id.ac_online);

                try {
                    // presence_count is read with getString, which also returns a numeric value as
                    // text; a missing key or bad JSON clears the online text.
                    final JSONObject widget = new JSONObject(response.decodeBody());
                    final String presenceCount = widget.getString("presence_count");
                    onlineView.setText(String.format("%s %s", presenceCount, getString(R.string.online)));
                    logger.logDebug(TAG, String.format("%s %s", presenceCount, getString(R.string.online)));
                } catch (Exception ex) {
                    logger.logError(TAG, "JSON ERROR: " + ex);
                    onlineView.setText("");
                }

            } else {
                logger.logDebug(TAG, "No match for URL");
            }
        } catch (NullPointerException n) {
            logger.logErrorSilently(TAG, "sendData: " + n);
        } catch (Exception e) {
            logger.logException(TAG, "sendData", e);
        }
    }

    /**
     * Shared click handler for the main cards, chosen by view id. Cards that need Knox check
     * isKnoxValid and otherwise vibrate for 300 ms and show the needKnox alert; the phone and band
     * cards log the selection even when refused. Any id not listed shows a short Not Ready Yet
     * toast.
     */
    public void buttonClicked(View view) {
        logger.logDebug(TAG, "Enter buttonClicked");

        final int id = view.getId();
        if (id == R.id.card_disable) {
            logger.logContentSelection("card_disable", "PackageDisabler", "button");
            startActivity(new Intent(this, PackageManagerActivity.class));

        } else if (id == R.id.card_settings) {
            logger.logContentSelection("card_settings", "Settings", "button");
            startActivity(new Intent(this, PreferencesActivity.class));

        } else if (id == R.id.card_shield) {

            logger.logContentSelection("card_shield", "Shield", "button");
            toggleShield();

        } else if (id == R.id.card_chat) {
            logger.logContentSelection("card_chat", "Chat", "button");
            try {
                // If no app handles the VIEW intent, the exception shows the something-wrong
                // toast.
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://discord.gg/VkEwTxY6Bx")));
            } catch (Exception e) {
                session.postToast(getString(R.string.something_wrong));
                logger.logDebug(TAG, "Error Opening Discord");
            }
        } else if (id == R.id.card_charge) {
            logger.logContentSelection("card_charge", "SecureCharge", "button");
            toggleSecureCharging();

        } else if (id == R.id.card_firewall) {
            if (settings.isKnoxValid()) {
                logger.logContentSelection("card_firewall", "Firewall", "button");
                startActivity(new Intent(this, FirewallActivity.class));
            } else {//Knox Status not enabled
                settings.vibrate(300);
                session.showAlert(getString(R.string.warning), getString(R.string.needKnox));
            }
        } else if (id == R.id.card_help) {
            logger.logContentSelection("card_help", "help", "button");
            startActivity(new Intent(MainActivity.this, HelpActivity.class));

        } else if (id == R.id.card_admin) {
            logger.logContentSelection("card_admin", "admin", "button");
            startActivity(new Intent(this, AdminActivity.class));

        } else if (id == R.id.card_features) {
            logger.logContentSelection("card_features", "Features", "button");
            startActivity(new Intent(this, FeaturesActivity.class));

        } else if (id == R.id.card_phone) {
            if (settings.isKnoxValid()) {
                startActivity(new Intent(this, PhoneActivity.class));
            } else {
                settings.vibrate(300);
                session.showAlert(getString(R.string.warning), getString(R.string.needKnox));
            }
            logger.logContentSelection("card_phone", "Phone", "button");

        } else if (id == R.id.card_band) {
            if (settings.isKnoxValid()) {
                // Opens the telephony UI component by explicit package and class name through
                // startAppActivity.
                final ComponentName componentName = new ComponentName("com.samsung.android.app.telephonyui",
                        "com.samsung.android.app.telephonyui.hiddennetworksetting.MainActivity");

                toast.startAppActivity(componentName.getPackageName(), componentName.getClassName());
            } else {
                settings.vibrate(300);
                session.showAlert(getString(R.string.warning), getString(R.string.needKnox));
            }
            logger.logContentSelection("card_band", "band", "button");

        } else if (id == R.id.card_ai) {
            logger.logContentSelection("card_ai", "ai", "button");
            startActivity(new Intent(MainActivity.this, AiActivity.class));

        } else if (id == R.id.card_profile_owner) {
            logger.logContentSelection("card_profile_owner", "profile_owner_toggle", "button");
            try {
                // Exceptions from provisioning are only logged.
                final DeviceManager deviceManager = new DeviceManager(this);
                deviceManager.provisionProfileOwner(this);
            } catch (Exception e) {
                logger.logException(TAG, "card_profile_owner", e);
            }

        } else {
            session.postToastWithDuration("Not Ready Yet", Toast.LENGTH_SHORT);
        }

        logger.logDebug(TAG, "Exit buttonClicked");
    }

    /**
     * Ads load only when showing ads is on and ad blocking is off. Either way the rows are made
     * clickable, at once without ads or in the initialization callback with them; an exception
     * here skips setRowsClickable.
     */
    public void loadAds() {
        try {
            if (settings.isShowAd() && !(settings.isAdBlock())) {
                logger.logDebug(TAG, "Showing ad");

                MobileAds.initialize(this, status -> this.onAdsInitialized(status));

            } else {
                setRowsClickable(true);
            }
        } catch (Exception e) {
            logger.logException(TAG, "loadAD", e);
        }
    }

    /**
     * Logged out, it hands over to login and stops. finish() does not return from this method, so
     * setup below still runs after a welcome or setup redirect.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            logger.logDebug(TAG, "before setContentView");
            setContentView(R.layout.activity_main);
            logger.logDebug(TAG, "after setContentView");
            setSupportActionBar(findViewById(R.id.my_toolbar));
            logger.logDebug(TAG, "after toolbar");
            // Created before the login check, with this activity as the reply callback.
            serverRequest = new NetworkUtils(this.getApplicationContext(), this);

            //check if logout
            if (!settings.isLoggedIn()) {
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                finish();
                return;
            }
            // Cleared on each launch, so the flag starts false here whatever an earlier run left.
            settings.writeBoolean(false, "adUpdateInProgress");
            settings.refreshSsaid();

            // License state is refreshed before the redirects and before updateBottomText reads
            // isKnoxValid.
            checkKnoxLicense();
            if (!settings.isWelcomeSeen()) {
                startActivity(new Intent(MainActivity.this, WelcomeActivity.class));
                finish();
            } else {
                if (!settings.isSetupComplete()) {
                    startActivity(new Intent(MainActivity.this, SetupActivity.class));
                    finish();
                }
            }

            //load ads
            loadAds();

            // The admin row is shown only for web admins and moderators; otherwise it keeps its
            // layout visibility.
            if (settings.isWebAdmin() || settings.isMod()) {
                (findViewById(R.id.linearlayout4)).setVisibility(View.VISIBLE);
            }
            logger.logDebug(TAG, "App Open: " + settings.getAppOpen() + " Show ad: " + settings.isShowAd());

            // The package load starts here in the background, so blockedPackages may still be null
            // during the first onResume.
            loadBlockedPackagesAsync();
            runUserMigration();

            findViewById(R.id.ac_username).setOnClickListener(this::openDevices);
            checkResetKey();

            settings.sendPasswordReset(settings.getResetKey());

        } catch (Exception e) {
            logger.logException(TAG, "onCreate", e);
            Toast.makeText(this, getString(R.string.start_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * With biometric auth required, the login flag is cleared so the next onCreate finishes unless
     * the user logs in again. A recreation for a configuration change keeps it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.logDebug(TAG, "onDestroy");
        if (settings.isRequireBioAuth() && !isChangingConfigurations()) {
            settings.setLoggedIn(false);
        }
        // Null when ads were skipped or never finished initializing.
        if (this.adView != null) {
            adView.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            final int id = item.getItemId();
            if (id == R.id.action_Logout) {
                final Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "action_Logout");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Logout");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Menu");
                logger.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                toast.logout(false);
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                finish();
            } else if (id == R.id.main_menu_help) {
                final Intent helpIntent = new Intent(MainActivity.this, HelpActivity.class);
                startActivity(helpIntent);
            } else if (id == R.id.action_about) {
                final Intent aboutIntent = new Intent(MainActivity.this, About.class);
                startActivity(aboutIntent);
            }
        } catch (Exception e) {
            logger.logException(TAG, "onOptItemSel", e);
        }
        logger.logDebug(TAG, "Exit onOptionsItemSelected");
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        try {
            super.onResume();

            downloadAvatar();
            checkFcmMessage();
            new Handler().postDelayed(this::updateBottomText, 120);
            new Handler().postDelayed(this::checkAccountUpdate, 600);
            postShieldToggle(true);

            new Thread() {
                @Override
                public void run() {
                    if (settings.readBoolean("fixKnox")) {
                        fixKnox();
                    }
                }
            }.start();

            if (settings.isDisplayAdminMessage()) {
                session.showAlert(settings.getAdminTitle(), settings.getAdminMessage());
                // Cleared right after showing, so each admin message appears once.
                settings.setDisplayAdminMessage(false);
            }
            // The reply arrives in onResponse under the discord.com branch and fills the online
            // count.
            serverRequest.fetch("https://discord.com/api/guilds/414230697968926721/widget.json", false);

            if (settings.isLangChange()) {
                // Cleared before recreate so the recreated activity's onResume does not recreate
                // again.
                settings.setLangChange(false);
                recreate();
            }
        } catch (Exception e) {
            logger.logException(TAG, "onResume", e);
        }
    }
}

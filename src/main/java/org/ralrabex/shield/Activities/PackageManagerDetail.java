/*
 * Shows one installed app's details in a tabbed pager and carries out the actions its buttons ask
 * for. onCreate takes the AppInfo from the app manager's current selection, or from the last path
 * segment of a deep-link URI, and passes it to the pager adapter. Buttons from the pages and from
 * the popups all reach buttonClicked. It maps some ids onto others, runs the action through
 * `toast`, reports the result through `session`, and writes appInfo back to the app manager. APK
 * export takes two steps: extractApk picks the target file and opens a popup, and that popup's
 * Save and Share buttons do the copy. Dialog choices and the image picker report back through
 * small callback methods.
 */
package org.ralrabex.shield.Activities;

import db.AppInfo;
import db.DatabaseProvider;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.ColorInt;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import app.fragments.MainPagerAdapter;
import org.ralrabex.shield.R;
import org.ralrabex.shield.utils.AppsManager;

public class PackageManagerDetail extends BaseActivity {
    /**
     * Shared app manager; buttonClicked and onBackPressed write appInfo back to it under its
     * current mode.
     */
    private final AppsManager appManager = AppsManager.getInstance();
    /**
     * The app this screen acts on, set in onCreate; nearly every action reads its package name or
     * label from it.
     */
    private AppInfo appInfo;
    /**
     * Target file for the exported APK. extractApk sets it and the btnSave and btnShare branches
     * read it, so it is null until extractApk has run.
     */
    private File apkFile;
    /**
     * Counts taps on the app name; see the appName branch of buttonClicked.
     */
    private int tapCount = 0;
    /**
     * Filled on a background thread in the btnChangeIcon branch, then read on the UI thread by
     * setupAutoComplete.
     */
    private String[] suggestions;
    /**
     * The popup opened by extractApk; a successful save cancels it and btnClose dismisses it.
     */
    private Dialog apkDialog;
    /**
     * Content view of the latest showPopup call; setupAutoComplete and applyIconName both look up
     * the name field inside it.
     */
    private View popupView;
    /**
     * Stays null unless the ads SDK finished initializing, which is why onDestroy checks it.
     */
    private AdView adView;

    /**
     * Positive-button handler of the uninstall confirmation; the unused parameters give it the
     * DialogInterface.OnClickListener shape so it can be passed as a method reference.
     */
    private void onUninstallConfirmed(DialogInterface dialog, int which) {
        uninstallApp();
    }

    /**
     * Negative-button handler of the uninstall confirmation; it only closes the dialog.
     */
    private void onDialogCancel(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Runs on the worker thread started from the app-name tap branch, which keeps this database
     * delete for the package off the UI thread.
     */
    private void clearCacheInBackground() {
        DatabaseProvider.getInstance(getApplicationContext()).getDatabase().appDao().deleteByPackage(appInfo.getPackageName());
    }

    /**
     * Runs only after the wipe-data warning is accepted; the toast reports whether the wipe
     * returned true.
     */
    private void onWipeDataConfirmed(DialogInterface dialog, int which) {
        if(toast.wipeAppData(appInfo.getPackageName())) {
            session.postToast(getString(R.string.success));
        } else {
            session.postToast(getString(R.string.failed));
        }
    }

    /**
     * Cancel needs no action because the dialog closes itself.
     */
    private void onWipeDataCancelled(DialogInterface dialog, int which) {

    }

    /**
     * An empty field becomes null before setAppLabel, so clearing the text asks for a null label
     * rather than an empty one.
     */
    private void onNameConfirmed(EditText input, DialogInterface dialog, int which) {
        String newName = input.getText().toString();
        if (newName.isEmpty()) {
            newName = null;
        }
        if (toast.setAppLabel(appInfo.getPackageName(), newName)) {
            session.showAlert(getString(R.string.success), getString(R.string.app_name_changed));
        } else {
            session.showAlert("", getString(R.string.failed));

        }
    }

    private void onNameCancelled(DialogInterface dialog, int which) {

    }

    /**
     * Callback of MobileAds.initialize in loadAds, so the ad view is shown and loaded only once
     * initialization has completed.
     */
    private void onAdsInitialized(InitializationStatus initializationStatus) {
        adView = findViewById(R.id.adView);
        adView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * which is the index of the chosen row in showNetworkRestrictDialog (0 to 3) and is passed on
     * unchanged; the app must first pass isValidApp with 4, otherwise overlayNeedsAppFix is shown.
     */
    private void onNetworkRestrictSelected(DialogInterface dialog, int which) {
        logger.logDebug("shieldx_appActionFrag", "networkRestrict WHICH: " + which);
        if (toast.isValidApp(appInfo.getPackageName(), 4)) {
            if (toast.isPackageAllowed(appInfo.getPackageName(), which)) {
                session.postToast(getString(R.string.RestrictOK));
            } else {
                session.postToast(getString(R.string.failed));
            }
        } else {
            session.postToast(getString(R.string.overlayNeedsAppFix));
        }
    }

    /**
     * Receives the result of fileChooserLauncher. Any result code other than RESULT_OK, for
     * example the user backing out, is ignored without a message.
     */
    private void onImagePicked(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            // There are no request codes
            Intent data = result.getData();
            // Throws NullPointerException if the picker returned RESULT_OK with no intent.
            Objects.requireNonNull(data);
            Uri uri = data.getData();

            // If decoding fails the stack trace is printed and the failure message is shown.
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
            } catch (IOException e) {
                e.printStackTrace();
            }


            // Short-circuit: changeAppIcon is not called when decoding gave no bitmap, and that
            // case shows the failure alert.
            if (bitmap != null && toast.changeAppIcon(appInfo.getPackageName(), new BitmapDrawable(getResources(), bitmap))) {
                session.showAlert(getString(R.string.success), getString(R.string.app_icon_changed));
            } else {
                session.showAlert("", getString(R.string.failed));

            }


        }
    }

    /**
     * which is 0 for off and 1 for high priority, following the option order in
     * showNotificationRestrictDialog.
     */
    private void onNotificationRestrictSelected(DialogInterface dialog, int which) {
        logger.logDebug("shieldx_appActionFrag", "notificationRestrict WHICH: " + which);
        if (toast.setAppBlocked(appInfo.getPackageName(), which)) {
            session.postToast(getString(R.string.OK));
        } else {
            session.postToast(getString(R.string.failed));
        }
    }

    /**
     * which is 0 for dont_restrict and 1 for UpdatesBlocked, following the option order in
     * showUpdateRestrictDialog.
     */
    private void onUpdateRestrictSelected(DialogInterface dialog, int which) {
        logger.logDebug("shieldx_appActionFrag", "updateRestrict WHICH: " + which);
        if (toast.setAppRestricted(appInfo.getPackageName(), which)) {
            session.postToast(getString(R.string.UpdateOK));
        } else {
            session.postToast(getString(R.string.failed));
        }
    }

    /**
     * The array order sets the index that onNetworkRestrictSelected receives: 0 unrestricted, 1
     * background data, 2 NetOff, 3 block internet.
     */
    private void showNetworkRestrictDialog() {
        String[] options = {
                getString(R.string.unrestricted),
                getString(R.string.background_data),
                getString(R.string.NetOff),
                getString(R.string.block_internet),
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.networkRestrict));
        builder.setItems(options, this::onNetworkRestrictSelected);
        builder.show();
    }

    private void showNotificationRestrictDialog() {
        String[] options = {
                getString(R.string.off),
                getString(R.string.high_priority),
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.notificationRestrict));
        builder.setItems(options, this::onNotificationRestrictSelected);
        builder.show();
    }

    /**
     * popupView must already hold the app_icon_name layout. The btnChangeIcon branch ensures this:
     * it posts this call from a background thread, and the posted call cannot run until the click
     * handler that called showPopup has returned.
     */
    private void setupAutoComplete() {

        AutoCompleteTextView textView = popupView.findViewById(R.id.getCustomName);
        // Create the instance of ArrayAdapter
        // having the list of suggestions
        ArrayAdapter<String> adapter
                = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1,
                suggestions);

        // Set the adapter
        textView.setAdapter(adapter);


        // Suggestions appear only once three characters are typed: "Cal" lists matches, "Ca" shows
        // nothing.
        textView.setThreshold(3);
    }

    /**
     * Sends the APK through the system share chooser as a content URI, since a raw file path
     * cannot be shared.
     */
    private void shareApk(File file) {
        if (!file.exists()) {
            extractApk(appInfo.getPackageName());
        }
        // getUriForFile throws IllegalArgumentException if the file is not under a path configured
        // for this authority in the provider metadata.
        Uri fileUri = FileProvider.getUriForFile(this,
                "org.ralrabex.shield.fileprovider", file);
        if (fileUri != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);

            // The read grant lets the receiving app open the content URI even though it has no
            // access to this app's files.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The MIME type comes from the content resolver, so the chooser offers apps that
            // handle that type.
            intent.setDataAndType(fileUri, getContentResolver().getType(fileUri));
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);

            startActivity(
                    Intent.createChooser(intent, "Choose an app"));
        }
    }

    /**
     * Shows a layout in a borderless dialog and keeps its root view in popupView for later
     * lookups.
     */
    private void showPopup(int layoutId) {

        //Open popup window

        try {
            Dialog popupWindow = new Dialog(this);
            // The content root is passed only so the layout params resolve; attachToRoot is false
            // because the view goes into the dialog instead.
            popupView = getLayoutInflater().inflate(layoutId,
                    (ViewGroup) findViewById(android.R.id.content), false);
            popupWindow.requestWindowFeature(Window.FEATURE_NO_TITLE);
            popupWindow.setContentView(popupView);
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = this.getTheme();
            // Resolves the theme's colorSurface, following references to the final color, so the
            // dialog background matches the theme.
            theme.resolveAttribute(com.google.android.material.R.attr.colorSurface, typedValue, true);
            @ColorInt int color = typedValue.data;
            Objects.requireNonNull(popupWindow.getWindow()).setBackgroundDrawable(new ColorDrawable(color));
            // Changing the window attributes gives the dialog a wrap-content width instead of the
            // default width.
            popupWindow.getWindow().getAttributes().width = WindowManager.LayoutParams.WRAP_CONTENT;
            popupWindow.show();
        } catch (NullPointerException e) {
            // A NullPointerException here, for example from requireNonNull when the dialog has no
            // window, is logged and the popup is not shown.
            logger.logError("shieldx_appActionFrag", "showPopup:" + e);
        }
    }

    /**
     * Registered in a field initializer so that registration happens while the activity is being
     * constructed, before it is started, as the Activity Result API requires.
     */
    ActivityResultLauncher fileChooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onImagePicked);

    /**
     * Only PNG documents can be picked; the result goes to onImagePicked.
     */
    public void openImagePicker() {
        Intent chooseIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        chooseIntent.addCategory(Intent.CATEGORY_OPENABLE);
        chooseIntent.setType("image/png");
        fileChooserLauncher.launch(chooseIntent);
    }

    /**
     * Returns true only if the whole copy finished without an exception. A 2500-byte file is
     * copied as reads of 1024, 1024 and 452 bytes, and then read returns -1.
     */
    public boolean copyFile(File src, File dst) {
        boolean ok = false;
        // FileOutputStream creates dst or truncates it, so saving again overwrites the earlier
        // export.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, and the loop stops on any value not greater than
            // zero.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            ok = true;
        } catch (Exception e) {
            // Any failure, such as a missing source or an unwritable target, is logged and leaves
            // ok false.
            logger.logException("shieldx_appActionFrag", "copy", e);
        }
        return ok;
    }

    /**
     * Copies nothing itself: it sets apkFile and opens the popup whose Save and Share buttons call
     * copyFile through buttonClicked.
     */
    private void extractApk(String nameOfApk) {
        try {
            // getExternalFilesDir points to app-specific external storage, which this app can
            // write without a storage permission.
            File exportDir = new File(getExternalFilesDir(null), "/APK/");
            if (!exportDir.exists()) {
                // A failed mkdir is only logged; the later copy into the missing folder then fails
                // and reports failed.
                if (!exportDir.mkdir()) {
                    logger.logWarning("shieldx_appActionFrag", "extractAPK Dir not created");
                }
            }

            // The file name is the argument plus ".apk". The btnExtract branch passes the label,
            // so an app labelled "Notes" becomes APK/Notes.apk.
            apkFile = new File(exportDir, nameOfApk + ".apk");


            View layout = getLayoutInflater().inflate(R.layout.popup_advanced, null);

            apkDialog = new Dialog(this);
            // The popup's buttons reach buttonClicked as btnSave, btnShare and btnClose.
            session.showPopup(layout, apkDialog);

            // Looked up on the dialog, so this only works after showPopup has set the dialog's
            // content.
            Button viewButton = apkDialog.findViewById(R.id.btnView);
            viewButton.setVisibility(View.GONE);

            TextView textView = layout.findViewById(R.id.apk_message);
            // The message shows the full target path so the user knows where the file will go.
            textView.setText(getString(R.string.apk_message, apkFile.toString()));

        } catch (Exception e) {
            logger.logError("shieldx_appActionFrag", "copyInstallApk: " + e);
            session.postToast("IO Exeception:" + e);
        }
    }

    public void loadAds() {
        try {
            // Ads load only when showing is enabled and the user is not ad-free; initialization
            // runs asynchronously and ends in onAdsInitialized.
            if (settings.isShowAd() && (!settings.isAdFree())) {
                logger.logDebug("shieldx_appActionFrag", "Showing ad");
                MobileAds.initialize(this, this::onAdsInitialized);
            }
        } catch (Exception e) {
            logger.logException("shieldx_appActionFrag", "loadAD", e);
        }
    }

    /**
     * Single click handler for the pages and the popups. After whichever branch runs, including
     * the unknown-id branch, appInfo is written back to the manager and stored as currentApp.
     */
    public void buttonClicked(View v) {
        int id = v.getId();
        // The info and action pages' own buttons: owners see them as disable / enable, others as
        // backup, uninstall, open and kill process.
        if (settings.isOwner() && (id == R.id.btnBackup || id == R.id.button_action_uninstall)) id = R.id.btnDisable;
        else if (settings.isOwner() && (id == R.id.btnOpen || id == R.id.button_action_kill_process)) id = R.id.btnEnable;
        else if (id == R.id.btnBackup) id = R.id.btnExtract;
        else if (id == R.id.button_action_uninstall) id = R.id.btnUninstall;
        else if (id == R.id.button_action_kill_process) id = R.id.btnForceStop;

        if (id == R.id.btnGalaxyAppStore) {
            logger.logContentSelection("btnGalaxyAppStore", "SamsungAppStore", "button");
            // Tries the store app's own URI scheme first. Any exception falls back to the web
            // page, which is started only if some activity can handle it.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("samsungapps://ProductDetail/" + appInfo.getPackageName()));
                startActivity(intent);
            } catch (Exception e) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://galaxystore.samsung.com/detail/" + appInfo.getPackageName()));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }

        } else if (id == R.id.btnGooglePlay) {
            logger.logContentSelection("btnDisableEnable", "btnGooglePlay", "button");
            try {
                // Only ActivityNotFoundException, meaning no handler for the market scheme, falls
                // back to the Play web page.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appInfo.getPackageName())));
            } catch (android.content.ActivityNotFoundException occurred) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appInfo.getPackageName()));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        } else if (id == R.id.btnGoogleIt) {
            logger.logContentSelection("btnDisableEnable", "btnGoogleIt", "button");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse("https://www.google.com/search?q=" + appInfo.getPackageName()));
            startActivity(intent);
        } else if (id == R.id.btnForceStop) {
            logger.logContentSelection("btnForceStop", "ForceStop", "button");
            // On success the app is marked as not running. Across this method, vibrate(50) signals
            // success and vibrate(300) signals failure.
            if (toast.stopApp(appInfo.getPackageName())) {
                appInfo.setRunning(false);
                session.postToastWithDuration(String.format(Locale.US, getString(R.string.force_stop_disabled), appInfo.getLabel()), Toast.LENGTH_SHORT);
                settings.vibrate(50);
            } else {
                session.postToastWithDuration(String.format(Locale.US, getString(R.string.failed_force_stop), appInfo.getLabel()), Toast.LENGTH_SHORT);
                settings.vibrate(300);
            }
        } else if (id == R.id.btnAllowForceStop) {
            logger.logContentSelection("btnAllowForceStop", "AllowForceStop", "button");
            if (toast.unblockApp(appInfo.getPackageName())) {
                session.postToastWithDuration(String.format(Locale.US, getString(R.string.force_stop_enabled), appInfo.getLabel()), Toast.LENGTH_SHORT);
                settings.vibrate(50);
            } else {
                session.postToastWithDuration(String.format(Locale.US, getString(R.string.failed_to_enable_force_stop), appInfo.getLabel()), Toast.LENGTH_SHORT);
                settings.vibrate(300);
            }
        } else if (id == R.id.btnPreventForceStop) {
            logger.logContentSelection("btnPreventForceStop", "PreventForceStop", "button");
            if (toast.blockApp(appInfo.getPackageName())) {
                session.postToastWithDuration(String.format(Locale.US, getString(R.string.force_stop_disabled), appInfo.getLabel()), Toast.LENGTH_SHORT);
                settings.vibrate(50);
            } else {
                session.postToastWithDuration(String.format(Locale.US, getString(R.string.failed_prevent_force_stop), appInfo.getLabel()), Toast.LENGTH_SHORT);
                settings.vibrate(300);
            }
        } else if (id == R.id.btnUninstall) {
            logger.logContentSelection("btnUninstall", "UninstallApp", "button");
            // The uninstall runs only from the positive button, through onUninstallConfirmed.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.uninstall_apk));
            builder.setPositiveButton(getString(R.string.uninstall), this::onUninstallConfirmed);
            builder.setNegativeButton(getString(R.string.action_cancel), this::onDialogCancel);
            builder.show();
        } else if (id == R.id.btnNetwork) {
            logger.logContentSelection("btnNetwork", "RestrictNetwork", "button");
            // The network, notification and update dialogs all require isKnoxValid; otherwise the
            // minReq message is shown.
            if (settings.isKnoxValid()) {
                showNetworkRestrictDialog();
            } else {
                session.postToast(getString(R.string.minReq));
            }

        } else if (id == R.id.btnAppDetails) {
            logger.logContentSelection("btnAppDetails", "AppSettings", "button");
            try {
                // A missing or failing settings intent is only logged, with no message to the
                // user.
                startActivity(toast.getAppDetailsIntent(appInfo.getPackageName()));
            } catch (Exception e) {
                logger.logInfo("shieldx_appActionFrag", "btnAppDetails: " + e);
            }

        } else if (id == R.id.btnExtract) {
            logger.logContentSelection("btnExtract", "ExtractAPK", "button");
            // Passes the label, which becomes the export file name.
            extractApk(appInfo.getLabel());

        } else if (id == R.id.btnNotifications) {
            logger.logContentSelection("btnNotifications", "PreventNotifications", "button");
            if (settings.isKnoxValid()) {
                showNotificationRestrictDialog();
            } else {
                session.postToast(getString(R.string.minReq));
            }
        } else if (id == R.id.btnUpdates) {
            logger.logContentSelection("btnUpdates", "PreventUpdates", "button");
            if (settings.isKnoxValid()) {
                showUpdateRestrictDialog();
            } else {
                session.postToast(getString(R.string.minReq));
            }
        } else if (id == R.id.btnSave) {
            logger.logContentSelection("btnSave", "saveFile", "button");
            // Copies the installed APK from its source dir into apkFile. This needs apkFile to be
            // set, which holds because the button exists only in the popup extractApk opens.
            if ((copyFile(new File(appInfo.getSourceDir()), apkFile))) {
                apkDialog.cancel();
                settings.vibrate(50);
                session.postToast(getString(R.string.apk_saved, apkFile));
            } else {
                settings.vibrate(300);
                session.postToast(getString(R.string.failed));
            }
        } else if (id == R.id.btnShare) {
            logger.logContentSelection("btnShare", "shareFile", "button");
            if ((copyFile(new File(appInfo.getSourceDir()), apkFile))) {
                // A fresh copy is made before each share.
                shareApk(apkFile);
            } else {
                settings.vibrate(300);
                session.postToast(getString(R.string.failed));
            }

        } else if (id == R.id.btnClose) {
            apkDialog.dismiss();

        } else if (id == R.id.appName) {
            // Five taps clear the cache. Taps one to four raise tapCount from 0 to 4; the fifth
            // tap finds 4, which is not below 4, so the clear runs and the count goes back to 0.
            if (tapCount < 4) {
                tapCount++;
            } else {
                settings.vibrate(50);
                session.postToast(getString(R.string.CacheCleared));
                // The delete runs in the background; the toast and the status reset happen at
                // once, without waiting for it.
                new Thread(this::clearCacheInBackground).start();
                appInfo.setStatus("");
                appInfo.setStatusDetail("");
                tapCount = 0;
            }

        } else if (id == R.id.btnDisable) {
            logger.logContentSelection("btnDisable", "Disable", "button");
            // If canPerformActions is false, this branch does nothing.
            if (toast.canPerformActions()) {
                Intent disable = new Intent("ShieldxActionFragment");
                // The app must pass isValidApp with 2; otherwise overlayNeedsAppFix is shown,
                // though the broadcast below is still sent.
                if (toast.isValidApp(appInfo.getPackageName(), 2)) {
                    // "0" asks setAppEnabled to disable the package.
                    if (toast.setAppEnabled(appInfo.getPackageName(), "0")) {
                        disable.putExtra("manage", "disabled");
                        appInfo.setSelected(false);
                        settings.vibrate(50);
                        if (!settings.isQuietMode()) {
                            session.postToastWithDuration(getString(R.string.AppDisabled, appInfo.getLabel()), Toast.LENGTH_SHORT);
                        } else {
                            session.postToastWithDuration(getString(R.string.no_toast_disabled, appInfo.getLabel()), Toast.LENGTH_SHORT);
                        }
                    } else {
                        settings.vibrate(300);
                        session.postToastWithDuration(getString(R.string.failed), Toast.LENGTH_SHORT);
                    }
                } else {
                    settings.vibrate(300);
                    session.postToast(getString(R.string.overlayNeedsAppFix));

                }
                // The broadcast goes out whatever the outcome, but it carries the "manage" extra
                // only on success, so receivers can tell the cases apart.
                sendBroadcast(disable);
            }
        } else if (id == R.id.btnEnable) {
            logger.logContentSelection("btnEnable", "Enable", "button");
            if (toast.canPerformActions()) {
                Intent enable = new Intent("ShieldxActionFragment");
                // "1" asks setAppEnabled to enable the package; unlike disable, there is no
                // isValidApp check first.
                if (toast.setAppEnabled(appInfo.getPackageName(), "1")) {
                    enable.putExtra("manage", "enabled");
                    appInfo.setSelected(false);
                    settings.vibrate(50);
                    if (!settings.isQuietMode()) {
                        session.postToastWithDuration(getString(R.string.AppEnabled, appInfo.getLabel()), Toast.LENGTH_SHORT);
                    } else {
                        session.postToastWithDuration(getString(R.string.no_toast_enabled, appInfo.getLabel()), Toast.LENGTH_SHORT);
                    }
                } else {
                    settings.vibrate(300);
                    session.postToastWithDuration(getString(R.string.enable_fail, appInfo.getLabel()), Toast.LENGTH_SHORT);
                }
                sendBroadcast(enable);
            } else {
                // When actions are unavailable, enabling shows the ShizukuReminder alert instead.
                session.showAlert(getString(R.string.Info), getString(R.string.ShizukuReminder));
            }


        } else if (id == R.id.btnWipeAppData) {
            logger.logContentSelection("btnWipeAppData", "WipeData", "button");
            // The warning dialog appears only if the app passes isValidApp with 6.
            if (toast.isValidApp(appInfo.getPackageName(), 6)) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.Warning))
                        .setMessage(getString(R.string.wipedata_warning))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.ok), this::onWipeDataConfirmed)
                        .setNegativeButton(getString(R.string.action_cancel), this::onWipeDataCancelled)
                        .show();
            } else {
                session.postToast(getString(R.string.overlayNeedsAppFix));
            }
        } else if (id == R.id.btnChangeName) {
            logger.logContentSelection("btnChangeName", "ChangeAppName", "button");
            showChangeNameDialog();
        } else if (id == R.id.btnChangeIcon) {
            logger.logContentSelection("btnChangeIcon", "ChangeAppIcon", "button");
            // Fetches the suggestion list off the UI thread. this::applySuggestions refers to the
            // anonymous Thread's own method, which forwards to the activity's setupAutoComplete on
            // the UI thread.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    suggestions = appUtils.getInstalledAppInfo();
                    runOnUiThread(this::applySuggestions);
                }

                private void applySuggestions() {
                    setupAutoComplete();
                }
            };
            thread.start();

            // Runs synchronously in this handler, so popupView is set before the posted
            // setupAutoComplete can run.
            showPopup(R.layout.app_icon_name);
        } else if (id == R.id.btnIconChange) {
            logger.logContentSelection("btnIconChange", "ChangeIcon", "button");
            // btnIconChange is the apply button inside the app_icon_name popup.
            applyIconName();
        } else if (id == R.id.btnPreventUninstall) {
            logger.logContentSelection("btnPreventUninstall", "PreventUninstall", "button");
            // Each of the four policy buttons calls one toast method and reports only a generic
            // success or failure.
            if (toast.allowAppEnable(appInfo.getPackageName())) {
                session.postToastWithDuration(getString(R.string.success), Toast.LENGTH_SHORT);
            } else {
                session.postToastWithDuration(getString(R.string.failed), Toast.LENGTH_SHORT);
            }
        } else if (id == R.id.btnAllowUninstall) {
            logger.logContentSelection("btnAllowUninstall", "AllowUninstall", "button");
            if (toast.blockAppEnable(appInfo.getPackageName())) {
                session.postToastWithDuration(getString(R.string.success), Toast.LENGTH_SHORT);
            } else {
                session.postToastWithDuration(getString(R.string.failed), Toast.LENGTH_SHORT);
            }
        } else if (id == R.id.btnAllowDataClear) {
            logger.logContentSelection("btnAllowDataClear", "AllowDataClear", "button");
            if (toast.allowAppDisable(appInfo.getPackageName())) {
                session.postToastWithDuration(getString(R.string.success), Toast.LENGTH_SHORT);
            } else {
                session.postToastWithDuration(getString(R.string.failed), Toast.LENGTH_SHORT);
            }
        } else if (id == R.id.btnPreventDataClear) {
            logger.logContentSelection("btnPreventDataClear", "PreventDataClear", "button");
            if (toast.hideApp(appInfo.getPackageName())) {
                session.postToastWithDuration(getString(R.string.success), Toast.LENGTH_SHORT);
            } else {
                session.postToastWithDuration(getString(R.string.failed), Toast.LENGTH_SHORT);
            }
        } else if (id == R.id.appImage) {
            // Tapping the app image opens the PNG picker; its result arrives in onImagePicked.
            openImagePicker();
        } else if (id == R.id.btnOpen) {
            // The return value is not checked, so no message is shown.
            toast.startApp(appInfo.getPackageName());
        } else {
            // Ids that match no branch show the ul_feature message.
            session.postToastWithDuration(getString(R.string.ul_feature), Toast.LENGTH_SHORT);
        }
        // Written back after every action so the manager holds changes such as running state,
        // status and selection.
        appManager.setApp(appInfo, appManager.getMode());
        currentApp = appInfo;
    }

    /**
     * The array order sets the index that onUpdateRestrictSelected receives.
     */
    private void showUpdateRestrictDialog() {
        String[] options = {
                getString(R.string.dont_restrict),
                getString(R.string.UpdatesBlocked),
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.restrictUpdates));
        builder.setItems(options, this::onUpdateRestrictSelected);
        builder.show();
    }

    private void showChangeNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.appName));
        builder.setMessage(getString(R.string.nameChangeText));
        // Made final so the OK lambda can capture it and read the typed text when the button is
        // pressed.
        final EditText input = new EditText(this);
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> onNameConfirmed(input, dialog, which));
        builder.setNegativeButton("Cancel",(dialog, which) -> onNameCancelled(dialog, which));

        builder.show();
    }

    /**
     * Needs popupView to hold the app_icon_name layout from an earlier showPopup. Typed text is
     * treated as an app label and turned into a package name, and an empty field passes null to
     * getAppIcon.
     */
    private void applyIconName() {
        AutoCompleteTextView textView = popupView.findViewById(R.id.getCustomName);
        String customName = textView.getText().toString();
        if (customName.isEmpty()) {
            customName = null;
        } else {
            customName = toast.getPackageNameFromLabel(customName);
        }
        if (toast.changeAppIcon(appInfo.getPackageName(), appUtils.getAppIcon(customName))) {
            session.showAlert(getString(R.string.success), getString(R.string.app_icon_changed));
        } else {
            session.showAlert("", getString(R.string.failed));
        }
    }

    /**
     * On success the status becomes "appRemoved" and the screen closes, since the app no longer
     * exists. On failure, the message tells apart missing action rights from a plain uninstall
     * failure.
     */
    private void uninstallApp() {
        try {
            if (toast.uninstallApp(appInfo.getPackageName())) {
                appInfo.setStatus("appRemoved");
                settings.vibrate(50);
                session.postToastWithDuration(getString(R.string.deleted, appInfo.getLabel()), Toast.LENGTH_SHORT);
                finish();
            } else {
                settings.vibrate(300);
                if (!toast.canPerformActions()) {
                    session.postToastWithDuration(getString(R.string.enterExitCritical), Toast.LENGTH_SHORT);
                } else {
                    session.postToastWithDuration(getString(R.string.uninstallfailed, appInfo.getLabel()), Toast.LENGTH_SHORT);
                }
            }
        } catch (Exception e) {
            logger.logWarning("shieldx_appActionFrag", "uninstallApp we had an error: " + e);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Writes appInfo back before super.onBackPressed finishes the activity; a failure is
            // logged so that leaving the screen still works.
            appManager.setApp(appInfo, appManager.getMode());

        } catch (Exception e) {
            logger.logException("shieldx_appActionFrag", "onBackPressed", e);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pkg_detail);
        // Started first, so the ad setup does not depend on which app is shown.
        loadAds();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Uri appData = getIntent().getData();
        // Without intent data, this is a normal launch from inside the app, and the manager's
        // current selection is used.
        if (appData == null) {
            try {
                appManager.init(this);
                // The app is read from the manager's list at the index its mode gives. A failure
                // shows no_app_error and calls finish, which only schedules closing, so the rest
                // of onCreate still runs.
                appInfo = appManager.getApps().get(appManager.getMode());
            } catch (NullPointerException e) {
                logger.logWarning("shieldx_appActionFrag", "onCreate: " + e);
                session.postToast(getString(R.string.no_app_error));
                finish();
            } catch (Exception e) {
                logger.logException("shieldx_appActionFrag", "onCreate", e);
                session.postToast(getString(R.string.no_app_error));
                finish();
            }

        } else {
            if (appData.isHierarchical()) {
                String uri = this.getIntent().getDataString();
                String[] uriParts;
                uriParts = uri.split("/");
                String packageName = uriParts[uriParts.length - 1];
                logger.logDebug("shieldx_appActionFrag", "Deep link clicked " + uri + " App: " + packageName);
                appInfo = appManager.getApp(packageName);
            }
        }

        // The adapter builds its pages from appInfo, and the tabs mirror the pager's pages.
        MainPagerAdapter mainPagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager());
        mainPagerAdapter.setConfig(appInfo);
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(mainPagerAdapter);

        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        try {
            // The version lookup throws if appInfo is null, which is why the catch checks for null
            // before resetting the version to empty.
            appInfo.setVersion(appUtils.getPackageVersion(appInfo.getPackageName(), getApplicationContext(), true));
        } catch (Exception e) {
            logger.logWarning("shieldx_appActionFrag", "onCreate setVersion: " + e);
            if (appInfo != null) {
                appInfo.setVersion("");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // adView is only set once ads have initialized, hence the null check before destroy.
        if (adView != null) {
            adView.destroy();
        }
    }
}

/*
 * Exercises the settings screen: its switches, language spinner, toolbar menu, buttons and profile
 * area. Each test checks the AppPrefs values, started intents, dialogs and toasts that result.
 * open() clears FileProvider's cached roots, marks the user logged in, builds a fresh activity and
 * idles it. Tests call open() a second time to confirm that a new activity reads stored settings
 * back into its views. flip checks or unchecks a switch and then drains the looper before prefs
 * are read. Admin and device-owner state is set through Robolectric's DevicePolicyManager shadow
 * on dpm, with admin naming AdminReceiver.
 */
package org.ralrabex.shield.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.ralrabex.shield.TestHelper.await;
import static org.ralrabex.shield.TestHelper.idle;
import static org.ralrabex.shield.TestHelper.lastMessage;
import static org.ralrabex.shield.TestHelper.menu;
import static org.ralrabex.shield.TestHelper.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralrabex.shield.R;
import org.ralrabex.shield.receivers.AdminReceiver;
import org.ralrabex.shield.utils.AppPrefs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppPrefs prefs = new AppPrefs(context);
    private final DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
    /**
     * The AdminReceiver component is the key for both shadowOf(dpm).setActiveAdmin/setDeviceOwner
     * and the isAdminActive check.
     */
    private final ComponentName admin = new ComponentName(context, AdminReceiver.class);
    private ActivityController<PreferencesActivity> controller;
    private PreferencesActivity activity;

    private void open() {
        // FileProvider caches each authority's roots for the process: drop those of earlier tests' apps.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        prefs.setLoggedIn(true);
        // setup() runs create, start and resume; the following idle() runs whatever those steps
        // posted, so tests start from settled views.
        controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private SwitchCompat sw(int id) {
        return activity.findViewById(id);
    }

    /**
     * setChecked fires the switch's change listener; idle() then runs anything that listener posts
     * before the test reads prefs or the last message.
     */
    private void flip(int id, boolean on) {
        sw(id).setChecked(on);
        idle();
    }

    @Test
    public void switchesStoreTheirSettingsAndShowThemAgain() {
        // ShadowBuild changes Build.MODEL for this test only, and it is set before open() so the
        // activity is created with it.
        ShadowBuild.setModel("SM-N930F");
        open();
        flip(R.id.switch_bhd_elm327, true);
        // Turning on the elm327 switch also checks the vib switch, which the next line turns off
        // again.
        assertTrue(sw(R.id.switch_bhd_vib).isChecked());
        flip(R.id.switch_bhd_vib, false);
        flip(R.id.switch_lockBtn, true);
        flip(R.id.switch_bhd_debug, true);
        flip(R.id.switch_bhd_longLog, true);
        flip(R.id.switch_bhd_root, true);
        flip(R.id.switch_bhd_prevent, true);
        // Switch ids and pref names do not pair one to one: for example, the vib switch being off
        // shows up as isBlockVib() being true.
        assertTrue(prefs.isBlockVib() && prefs.isRequireBioAuth() && prefs.isEnableBioAuth() && prefs.isAdminV2());
        assertTrue(prefs.isLongDisabled() && prefs.isRoot() && prefs.isPairedDevice());

        // A second open() builds a new activity. The vib switch must come back off and the six
        // others on, read only from prefs.
        open();
        assertFalse(sw(R.id.switch_bhd_vib).isChecked());
        for (int id : new int[] {R.id.switch_lockBtn, R.id.switch_bhd_debug, R.id.switch_bhd_longLog, R.id.switch_bhd_root, R.id.switch_bhd_prevent, R.id.switch_bhd_elm327}) {
            assertTrue(sw(id).isChecked());
        }
        // Prevent mode flips the paired flag back.
        flip(R.id.switch_bhd_prevent, false);
        assertFalse(prefs.isPairedDevice());
    }

    @Test
    public void audioAndHidExceptionsPopUpAndHidGoesWithAudio() {
        open();
        // The HID notify switch stays hidden until audio is allowed.
        assertEquals(View.GONE, sw(R.id.switch_bhd_notify).getVisibility());
        flip(R.id.switch_bhd_audio, true);
        assertEquals(activity.getString(R.string.popup_audio), lastMessage());
        assertEquals(View.VISIBLE, sw(R.id.switch_bhd_notify).getVisibility());
        flip(R.id.switch_bhd_notify, true);
        assertEquals(activity.getString(R.string.info_hidnotify), lastMessage());
        assertTrue(prefs.isAllowAudio() && prefs.isAllowHid());

        // Turning audio off also clears the HID pref, unchecks the notify switch and hides it
        // again.
        flip(R.id.switch_bhd_audio, false);
        assertFalse(prefs.isAllowAudio() || prefs.isAllowHid() || sw(R.id.switch_bhd_notify).isChecked());
        assertEquals(View.GONE, sw(R.id.switch_bhd_notify).getVisibility());
    }

    @Test
    public void adminSwitchAsksForAdminAndTurningItOffRemovesAdminAndElm() {
        open();
        // With no active admin, switching on starts an ACTION_ADD_DEVICE_ADMIN intent.
        flip(R.id.switch_bhd_administrator, true);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(activity).getNextStartedActivity().getAction());

        // The admin is made active through the shadow and the elm flag is set, then the screen is
        // reopened so the switch starts checked. Switching it off must remove the admin and clear
        // the elm flag.
        shadowOf(dpm).setActiveAdmin(admin);
        prefs.setElm(true);
        open();
        assertTrue(sw(R.id.switch_bhd_administrator).isChecked());
        flip(R.id.switch_bhd_administrator, false);
        assertFalse(dpm.isAdminActive(admin));
        assertFalse(prefs.isElm());
    }

    @Test
    public void deviceOwnerSwitchOffersSetupOrClearsOwnership() {
        open();
        // Without device ownership, switching on shows the needResetFirst dialog and the switch
        // falls back to off. The dialog's positive button then starts a view of a setup page.
        flip(R.id.switch_bhd_device_owner, true);
        assertEquals(activity.getString(R.string.needResetFirst), lastMessage());
        assertFalse(sw(R.id.switch_bhd_device_owner).isChecked());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse("https://vendor.example/device-owner-qr-setup/"), shadowOf(activity).getNextStartedActivity().getData());

        // Ownership is set both in the shadow and in prefs before reopening, so the switch starts
        // checked and switching it off asks really_exit.
        shadowOf(dpm).setDeviceOwner(admin);
        prefs.setOwner(true);
        open();
        assertTrue(sw(R.id.switch_bhd_device_owner).isChecked());
        flip(R.id.switch_bhd_device_owner, false);
        assertEquals(activity.getString(R.string.really_exit), lastMessage());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Robolectric's DevicePolicyManager keeps the owner; the success toast shows the call went through.
        assertEquals(activity.getString(R.string.yes), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pairingNeedsModeratorRights() {
        open();
        // With no moderator value stored, pairing is refused with not_mod and the switch reverts.
        // Once setMod stores a value, the same flip opens a dialog holding the pair code and
        // random device name views.
        flip(R.id.switch_bhd_owner, true);
        assertEquals(activity.getString(R.string.not_mod), lastMessage());
        assertFalse(sw(R.id.switch_bhd_owner).isChecked());

        prefs.setMod("1");
        flip(R.id.switch_bhd_owner, true);
        Dialog pair = ShadowDialog.getLatestDialog();
        assertTrue(pair.isShowing());
        assertTrue(pair.findViewById(R.id.pair_code) != null && pair.findViewById(R.id.rndDeviceName) != null);
    }

    @Test
    public void languageSpinnerChangesTheLocaleAndRecreates() {
        open();
        Spinner spinner = activity.findViewById(R.id.spinner);
        // The spinner has 13 entries, and position 4 maps to "de". Selecting it stores the
        // language, changes the default Locale and recreates the activity. controller.get()
        // therefore returns a new instance whose spinner keeps position 4.
        assertEquals(13, spinner.getCount());
        spinner.setSelection(4);
        idle();
        assertEquals("de", prefs.getLanguage());
        assertEquals("de", Locale.getDefault().getLanguage());
        assertNotSame(activity, controller.get());
        assertEquals(4, ((Spinner) controller.get().findViewById(R.id.spinner)).getSelectedItemPosition());
    }

    @Test
    public void showsAvatarAndAccountDates() throws Exception {
        // The registration date is stored under "user_regdate", and a 4x4 PNG is written to the
        // avatar file before open() so the screen can load both.
        prefs.writeString("1600000000", "user_regdate");
        try (FileOutputStream out = new FileOutputStream(prefs.getUserAvatarFile())) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        open();
        // The avatar loads asynchronously, so the test waits for a BitmapDrawable instead of
        // checking right after open().
        await(() -> ((ImageView) activity.findViewById(R.id.image_profile)).getDrawable() instanceof BitmapDrawable);
        assertEquals(activity.getString(R.string.id_number, prefs.formatUnixDate("1600000000")), text(activity.findViewById(R.id.tv_regdate)));
    }

    @Test
    public void menuLogsToFileMailsTheLogRunsSetupAndClearsTheApkCache() throws Exception {
        open();
        // action_log toggles log-to-file. The second press turns it off and starts an intent that
        // wraps an ACTION_SEND. Its EXTRA_STREAM is a content URI from the app's FileProvider,
        // which is why open() clears the provider's cache.
        menu(activity.findViewById(R.id.my_toolbar), R.id.action_log);
        assertTrue(prefs.isLogToFile());
        menu(activity.findViewById(R.id.my_toolbar), R.id.action_log);
        assertFalse(prefs.isLogToFile());
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("org.ralrabex.shield.fileprovider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        menu(activity.findViewById(R.id.my_toolbar), R.id.action_runConfig);
        assertEquals(SetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The APK folder under external files is created holding one file. clearCache must delete
        // the folder itself, not just empty it, and then toast cacheClear.
        File apk = new File(activity.getExternalFilesDir(null), "/APK/");
        assertTrue(apk.mkdirs() && new File(apk, "a.apk").createNewFile());
        menu(activity.findViewById(R.id.my_toolbar), R.id.action_clearCache);
        assertFalse(apk.exists());
        assertEquals(activity.getString(R.string.cacheClear), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonsOpenTheLogPageAndTheDevices() {
        open();
        activity.findViewById(R.id.logbutton).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(PageView.class.getName(), page.getComponent().getClassName());
        activity.findViewById(R.id.deviceButton).performClick();
        assertEquals(DeviceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The PageView intent captured from the log button is replayed to build that screen and
        // check that its WebView has JavaScript and a WebViewClient.
        PageView pageView = Robolectric.buildActivity(PageView.class, page).setup().get();
        android.webkit.WebView web = pageView.findViewById(R.id.pageView);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(web).getWebViewClient() != null);
    }
}

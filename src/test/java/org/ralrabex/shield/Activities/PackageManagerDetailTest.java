/*
 * Robolectric tests drive the single-app detail screen, a ViewPager whose tabs the tests use as:
 * info, actions, activities, services, receivers, providers, permissions and signing. setUp reuses
 * the list tests' device setup, then reinstalls GAME with one component of each kind, a camera
 * permission, a signing certificate, an installer and a small APK file. It also starts the stub
 * server and sets a username. Tests reach the screen the way a tap in the list does: select loads
 * the app list and stores GAME's index as AppsManager's mode, and build creates the activity that
 * reads it. Helpers switch tabs, lay out the fragment view, press buttons and dialog entries, and
 * return the latest toast so each action can be checked.
 */
package org.ralrabex.shield.Activities;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.ralrabex.shield.Activities.PackageManagerActivityTest.GAME;
import static org.ralrabex.shield.TestHelper.await;
import static org.ralrabex.shield.TestHelper.idle;
import static org.ralrabex.shield.TestHelper.install;
import static org.ralrabex.shield.TestHelper.lastMessage;
import static org.ralrabex.shield.TestHelper.row;
import static org.ralrabex.shield.TestHelper.startServer;
import static org.ralrabex.shield.TestHelper.touch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.firewall.Firewall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralrabex.shield.R;
import org.ralrabex.shield.utils.AppPrefs;
import org.ralrabex.shield.utils.AppsManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import db.AppInfo;
import db.DatabaseProvider;
import shieldserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PackageManagerDetailTest {
    // A self-signed certificate, CN=Test Signer, O=Shield Test, C=US.
    private static final String CERT = "MIIBjjCCATigAwIBAgIJAO1hMz3x8YJGMA0GCSqGSIb3DQEBCwUAMDkxCzAJBgNVBAYTAlVTMRQwEgYDVQQKEwtTaGllbGQgVGVzdDEUMBIGA1UEAxMLVGVzdCBTaWduZXIwIBcNMjYxMjE4MjMxOTQ1WhgPMjA1NDA1MDUyMzE5NDVaMDkxCzAJBgNVBAYTAlVTMRQwEgYDVQQKEwtTaGllbGQgVGVzdDEUMBIGA1UEAxMLVGVzdCBTaWduZXIwXDANBgkqhkiG9w0BAQEFAANLADBIAkEAmMvmuyre/UJpHgp7P0VSuGpCLW/WYNk5NRh5foNZjKQKa0W9mj3BB+y6etJY+hvZnWL6lZq+jQknRV37ByP2KwIDAQABoyEwHzAdBgNVHQ4EFgQUDFpszCZHLZ2ZB8FVZkf3W+dcw5kwDQYJKoZIhvcNAQELBQADQQA/Gf/sdRGSGngbPLHEftjIfzl+zWCMtKCFODM+4vP4VGl+mkaE1s+dZf+XgY1xhwvx6rRwvKFb6fOiMAl2LYSc";
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppPrefs prefs = new AppPrefs(context);
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        PackageManagerActivityTest.setUpDevice(context);
        // install returns the PackageInfo of a fresh install, which is filled in below and
        // installed again.
        PackageInfo info = install(GAME, "Bloat Game", 0);
        info.activities = new ActivityInfo[]{component(new ActivityInfo(), info, ".MainActivity")};
        info.services = new ServiceInfo[]{component(new ServiceInfo(), info, ".SyncService")};
        info.receivers = new ActivityInfo[]{component(new ActivityInfo(), info, ".BootReceiver")};
        info.providers = new ProviderInfo[]{component(new ProviderInfo(), info, ".DataProvider")};
        info.requestedPermissions = new String[]{"android.permission.CAMERA"};
        // The SigningInfo is created through Robolectric's Shadow and gets its signature through
        // ShadowSigningInfo.
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info.signingInfo)).setSignatures(new Signature[]{new Signature(Base64.decode(CERT, 0))});
        // Installing the filled PackageInfo again makes the package manager return its components,
        // permission and signature to the screen.
        shadowOf(context.getPackageManager()).installPackage(info);
        // With this installer set, the info tab shows the app_install_play text.
        shadowOf(context.getPackageManager()).setInstallSourceInfo(GAME, "com.android.vending", "com.android.vending");
        // Writes the three bytes "apk" at the app's sourceDir, so extracting the APK has a real
        // file to copy and the test can read it back.
        Files.write(new File(info.applicationInfo.sourceDir).toPath(), "apk".getBytes());
        // Every test starts the server, so tearDown can stop it without a null check.
        server = startServer();
        prefs.setUsername("demo");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        PackageManagerActivityTest.tearDownDevice();
    }

    /**
     * The suffix is appended to the package name, so GAME with ".MainActivity" becomes
     * "com.example.bloat.game.MainActivity", the name the tabs list.
     */
    private static <T extends android.content.pm.ComponentInfo> T component(T c, PackageInfo info, String name) {
        c.packageName = info.packageName;
        c.name = info.packageName + name;
        c.applicationInfo = info.applicationInfo;
        return c;
    }

    /** Opens the detail the way a tap in the list does: the list is loaded and the row's index kept. */
    private PackageManagerDetail open() throws Exception {
        select();
        return build();
    }

    private void select() {
        AppsManager apps = AppsManager.getInstance();
        apps.init(context);
        List<AppInfo> list = apps.loadApps();
        // The mode is the index in the list loadApps returns, the same index a tap in the list
        // stores. If GAME were missing, the mode would stay unchanged.
        for (int i = 0; i < list.size(); i++) if (list.get(i).getPackageName().equals(GAME)) apps.setMode(i);
    }

    private static PackageManagerDetail build() throws Exception {
        // The extra idle lets the pager create its first pages before a test looks at them.
        PackageManagerDetail d = Robolectric.buildActivity(PackageManagerDetail.class).setup().get();
        idle(200);
        return d;
    }

    private static View tab(PackageManagerDetail d, int i) throws Exception {
        ((ViewPager) d.findViewById(R.id.view_pager)).setCurrentItem(i, false);
        idle(300);
        View v = d.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + i).getView();
        // An exact 480 by 1600 measure and layout makes RecyclerViews and ListViews create the
        // child rows that the helpers read with getChildAt.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 1600);
        return v;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The class name in the first row of a component tab. */
    private static String firstRow(View root, int listId) {
        RecyclerView list = root.findViewById(listId);
        // Child 0 is the first row laid out, which with one component per kind is the only row.
        return text(list.getChildAt(0), R.id.activity_classtxt);
    }

    private static String pick(int which) throws Exception {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position and id are both passed as the index, so pick(n) chooses the n-th entry of the
        // latest list dialog.
        items.performItemClick(items.getChildAt(which), which, which);
        idle(50);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks a button of a page or of the latest popup; its onClick reaches buttonClicked. */
    private static String click(View root, int id) throws Exception {
        root.findViewById(id).performClick();
        idle(50);
        return ShadowToast.getTextOfLatestToast();
    }

    private static View popup() {
        // The decor view of the latest dialog is searched, so click and findViewById reach the
        // popup's own buttons and fields.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private String label(int id) {
        // Messages formatted with the app label, such as "Bloat Game" in the AppDisabled text.
        return context.getString(id, "Bloat Game");
    }

    private static String ok() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The short idle lets the positive button's action post its toast before it is read.
        idle(50);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void eachTabShowsItsPart() throws Exception {
        PackageManagerDetail d = open();
        View info = tab(d, 0);
        // The description is looked up in the background, so await polls the text view until it is
        // filled.
        await(() -> text(info, R.id.txtDescription).startsWith("Preinstalled"));
        // The name shown is "Puzzle Game", not the installed label. The second open below shows it
        // again with the server stopped.
        assertEquals("Puzzle Game", text(info, R.id.infoAppName));
        assertEquals(GAME, text(info, R.id.txtPackageName));
        assertEquals(context.getString(R.string.app_install_play), text(info, R.id.txtInstaller));
        assertFalse(text(info, R.id.txtDeepLinks).isEmpty());
        assertTrue(tab(d, 1).findViewById(R.id.btnDisable) != null);

        View activities = tab(d, 2);
        assertEquals(GAME + ".MainActivity", firstRow(activities, R.id.activity_recycler_view));
        RecyclerView rows = activities.findViewById(R.id.activity_recycler_view);
        // A tap on the activity row opens a list dialog; its entry 1 disables that component in
        // the package manager.
        touch(rows, rows.getChildAt(0), 10);
        pick(1);
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager().getComponentEnabledSetting(new ComponentName(GAME, GAME + ".MainActivity")));
        assertEquals(GAME + ".SyncService", firstRow(tab(d, 3), R.id.grid_container));
        assertEquals(GAME + ".BootReceiver", firstRow(tab(d, 4), R.id.grid_container));
        assertEquals(GAME + ".DataProvider", firstRow(tab(d, 5), R.id.recycler_view));

        ListView permissions = tab(d, 6).findViewById(R.id.listView);
        assertEquals("CAMERA", permissions.getAdapter().getItem(0));
        // Tapping a permission row gives the android_12_restriction toast instead of changing the
        // permission.
        permissions.performItemClick(permissions.getChildAt(0), 0, 0);
        idle(50);
        assertEquals(context.getString(R.string.android_12_restriction), ShadowToast.getTextOfLatestToast());
        assertTrue(text(tab(d, 7), R.id.app_signing_issuer_txt).contains("Test Signer"));
        assertTrue(text(tab(d, 7), R.id.app_signing_issuer_txt).contains("Org: Shield Test"));

        // Opened again with the server gone, the description comes from the database.
        server.stop();
        // open() selects and builds again, so this is a new screen that has to find the
        // description without the server.
        View again = tab(open(), 0);
        await(() -> text(again, R.id.txtDescription).startsWith("Preinstalled"));
        assertEquals("Puzzle Game", text(again, R.id.infoAppName));
    }

    @Test
    public void storeLinksAndPackageActionsGoThroughKnox() throws Exception {
        PackageManagerDetail d = open();
        View page = tab(d, 1);
        // Each store or web button starts an intent whose data names GAME; getNextStartedActivity
        // takes them in order.
        click(page, R.id.btnGalaxyAppStore);
        assertEquals("samsungapps://ProductDetail/" + GAME, shadowOf(d).getNextStartedActivity().getDataString());
        click(page, R.id.btnGooglePlay);
        assertEquals("market://details?id=" + GAME, shadowOf(d).getNextStartedActivity().getDataString());
        click(page, R.id.btnGoogleIt);
        assertTrue(shadowOf(d).getNextStartedActivity().getDataString().endsWith("q=" + GAME));
        click(page, R.id.btnAppDetails);
        assertEquals(GAME, shadowOf(d).getNextStartedActivity().getData().getSchemeSpecificPart());

        // Force stop, allow and prevent each answer with the message of the state they leave,
        // formatted with the app label.
        assertEquals(label(R.string.force_stop_disabled), click(page, R.id.btnForceStop));
        assertEquals(label(R.string.force_stop_enabled), click(page, R.id.btnAllowForceStop));
        assertEquals(label(R.string.force_stop_disabled), click(page, R.id.btnPreventForceStop));
        click(page, R.id.btnNetwork);
        // Entry 3 of the network dialog is block_internet; picking it toasts RestrictOK and leaves
        // a firewall rule on all networks.
        assertEquals(context.getString(R.string.block_internet), ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(3));
        assertEquals(context.getString(R.string.RestrictOK), pick(3));
        assertEquals(Firewall.NetworkInterface.ALL_NETWORKS, EnterpriseDeviceManager.getInstance(context).getFirewall().getRules(15, null)[0].getNetworkInterface());
        click(page, R.id.btnNotifications);
        assertEquals(context.getString(R.string.OK), pick(1));
        click(page, R.id.btnUpdates);
        assertEquals(context.getString(R.string.UpdateOK), pick(1));
        // Both uninstall and both data-clear buttons answer with the same success toast.
        for (int id : new int[]{R.id.btnPreventUninstall, R.id.btnAllowUninstall, R.id.btnAllowDataClear, R.id.btnPreventDataClear})
            assertEquals(context.getString(R.string.success), click(page, id));
        click(page, R.id.btnWipeAppData);
        // Wiping app data asks for confirmation first, and the success toast comes only after the
        // positive button.
        assertEquals(context.getString(R.string.success), ok());

        // Disable and enable change GAME's state in the package manager and toast the matching
        // message.
        assertEquals(label(R.string.AppDisabled), click(page, R.id.btnDisable));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager().getApplicationEnabledSetting(GAME));
        assertEquals(label(R.string.AppEnabled), click(page, R.id.btnEnable));
        assertNotEquals(COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager().getApplicationEnabledSetting(GAME));
        // The info page's own buttons and the action page's kill button reach their actions too.
        assertEquals(label(R.string.force_stop_disabled), click(page, R.id.button_action_kill_process));
        // The owner flag is set before the info page's two buttons are pressed.
        prefs.setOwner(true);
        assertEquals(label(R.string.AppDisabled), click(tab(d, 0), R.id.btnBackup));
        assertEquals(label(R.string.AppEnabled), click(tab(d, 0), R.id.btnOpen));
        // Five clicks on the app name view end in the CacheCleared toast.
        for (int i = 0; i < 5; i++) click(page, R.id.appName);
        assertEquals(context.getString(R.string.CacheCleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void extractRenameIconAndUninstall() throws Exception {
        PackageManagerDetail d = open();
        click(tab(d, 0), R.id.btnBackup);
        // Saving copies the APK to "APK/<label>.apk" in the external files directory, here
        // "APK/Bloat Game.apk".
        click(popup(), R.id.btnSave);
        File apk = new File(d.getExternalFilesDir(null), "APK/Bloat Game.apk");
        assertEquals("apk", new String(Files.readAllBytes(apk.toPath())));
        // Sharing from the same popup wraps the share intent in a chooser, with a content Uri from
        // the app's FileProvider authority.
        click(popup(), R.id.btnShare);
        Intent share = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.ralrabex.shield.fileprovider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        View page = tab(d, 1);
        click(page, R.id.btnChangeName);
        ((EditText) ((ViewGroup) popup().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Games");
        // Confirming the name dialog applies the text typed into its custom EditText, "Games".
        ok();
        assertEquals(context.getString(R.string.app_name_changed), lastMessage());
        click(page, R.id.btnChangeIcon);
        idle(200);
        View icons = popup();
        ((TextView) icons.findViewById(R.id.getCustomName)).setText("Notes");
        // The icon is first changed by the name typed into getCustomName.
        click(icons, R.id.btnIconChange);
        assertEquals(context.getString(R.string.app_icon_changed), lastMessage());
        // The current dialog is remembered so the check below can see that picking an image opens
        // a different one.
        Dialog byName = ShadowDialog.getLatestDialog();
        click(icons, R.id.appImage);
        Uri picked = Uri.parse("content://images/icon.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 PNG is registered behind the picked content Uri, so the screen can decode a
        // real image from it.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(context.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // The picker result is delivered to the intent the screen started for a result, the way a
        // gallery app would return it.
        shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle(50);
        assertNotEquals(byName, ShadowDialog.getLatestDialog());
        assertEquals(context.getString(R.string.app_icon_changed), lastMessage());

        // Uninstall asks for confirmation, toasts the deleted message and finishes the screen.
        click(page, R.id.btnUninstall);
        assertEquals(label(R.string.deleted), ok());
        assertTrue(d.isFinishing());
        // Knox uninstalls as the system: the uninstall it asked of the PackageInstaller waits for the system (the test).
        assertNotNull(shadowOf(context.getPackageManager().getPackageInstaller()).getLastUninstalledStatusReceiver(GAME));
    }

    @Test
    public void anAppRemovedMeanwhileShowsNotFoundInItsTabs() throws Exception {
        select();
        // The app is removed after select, so the stored index still points at GAME while the
        // package no longer exists.
        shadowOf(context.getPackageManager()).deletePackage(GAME);
        PackageManagerDetail d = build();
        // The info tab still shows the package name it was given, while the other tabs fall back:
        // an error row, an empty issuer and a failed force stop.
        assertEquals(GAME, text(tab(d, 0), R.id.txtPackageName));
        RecyclerView rows = tab(d, 2).findViewById(R.id.activity_recycler_view);
        assertEquals(context.getString(R.string.error_package_not_found), text(rows.getChildAt(0), R.id.activity_labeltxt));
        assertEquals("", text(tab(d, 7), R.id.app_signing_issuer_txt));
        assertEquals(label(R.string.failed_force_stop), click(tab(d, 1), R.id.btnForceStop));
    }

    @Test
    public void activityRowsShowTheirIconAndAReusedRowItsOwnState() throws Exception {
        RecyclerView rows = tab(open(), 2).findViewById(R.id.activity_recycler_view);
        // Each activity row shows the activity's icon.
        assertNotNull(((ImageView) row(rows, 0).findViewById(R.id.activity_icon)).getDrawable());
        touch(rows, rows.getChildAt(0), 10);
        pick(1);
        // Disabling the component through entry 1 gives its row a background, and enabling it
        // again through entry 0 removes it, so a rebound row shows its own state rather than an
        // old one.
        assertNotNull(row(rows, 0).getBackground());
        touch(rows, rows.getChildAt(0), 10);
        pick(0);
        assertNull(row(rows, 0).getBackground());
    }

    @Test
    public void recreatedTabsKeepTheirApp() throws Exception {
        select();
        ActivityController<PackageManagerDetail> screen = Robolectric.buildActivity(PackageManagerDetail.class).setup();
        // Visiting tabs 2 to 6 creates their fragments, so the recreate has to restore each of
        // them, and they must still list GAME's components afterwards.
        for (int i = 2; i < 7; i++) tab(screen.get(), i);
        screen.recreate();
        idle(200);
        PackageManagerDetail d = screen.get();
        assertEquals(GAME + ".MainActivity", firstRow(tab(d, 2), R.id.activity_recycler_view));
        assertEquals(GAME + ".SyncService", firstRow(tab(d, 3), R.id.grid_container));
        assertEquals(GAME + ".BootReceiver", firstRow(tab(d, 4), R.id.grid_container));
        assertEquals(GAME + ".DataProvider", firstRow(tab(d, 5), R.id.recycler_view));
        assertEquals("CAMERA", ((ListView) tab(d, 6).findViewById(R.id.listView)).getAdapter().getItem(0));
    }

    @Test
    public void aFilteredPermissionRowIsTintedByItsOwnPermission() throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(GAME, PackageManager.GET_PERMISSIONS);
        info.requestedPermissions = new String[]{"android.permission.CAMERA", "android.permission.READ_CONTACTS"};
        // Two zero flags, one for each requested permission.
        info.requestedPermissionsFlags = new int[2];
        shadowOf(context.getPackageManager()).installPackage(info);
        assertEquals(0, EnterpriseDeviceManager.getInstance(context).getApplicationPolicy()
                .applyRuntimePermissions(new AppIdentity(GAME, null), List.of("android.permission.CAMERA"), 2));
        PackageManagerDetail d = open();
        int tint = context.getColor(R.color.blue_card);
        ListView list = tab(d, 6).findViewById(R.id.listView);
        // Only the CAMERA row, the one with an applied policy, takes the blue_card tint.
        assertEquals(tint, ((TextView) list.getChildAt(0)).getCurrentTextColor());
        assertNotEquals(tint, ((TextView) list.getChildAt(1)).getCurrentTextColor());
        ((SearchView) ((Toolbar) d.findViewById(R.id.toolbar)).getMenu().findItem(R.id.screenshot).getActionView()).setQuery("READ", false);
        // After filtering with "READ", READ_CONTACTS moves to row 0, where CAMERA was, and it must
        // not keep CAMERA's tint.
        TextView row = (TextView) ((ListView) tab(d, 6).findViewById(R.id.listView)).getChildAt(0);
        assertEquals("READ_CONTACTS", row.getText().toString());
        assertNotEquals(tint, row.getCurrentTextColor());
    }

    @Test
    public void leavingTheInfoPageBeforeItsLookupsEndCrashesNothing() throws Exception {
        // A CopyOnWriteArrayList because the uncaught-exception handler may add from background
        // threads.
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            select();
            // The page's database lookup waits until the screen is gone.
            synchronized (DatabaseProvider.class) {
                // The whole lifecycle, setup through destroy, runs while the lock is held.
                Robolectric.buildActivity(PackageManagerDetail.class).setup().pause().stop().destroy();
            }
            // Once the lock is released, the waiting lookup finishes against a destroyed screen;
            // the idle gives it time, and any uncaught throwable would appear in crashes.
            idle(500);
            assertEquals("[]", crashes.toString());
        } finally {
            // The previous handler is restored in finally, so later tests are not affected even if
            // the assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}

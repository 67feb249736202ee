/*
 * Robolectric tests drive the installed-apps list screen end to end. Each test starts from
 * setUpDevice, which gives three fake apps and logged-in, licensed, admin preferences, then opens
 * the screen with open(), which waits until the count label has text. The tests then act through
 * helpers that find rows, tap or long-press them, open menus, filters, searches and dialogs, and
 * read the enabled state back from the package manager. setUpDevice and tearDownDevice are static
 * so the detail screen's tests can share them. Between them they reset the AppsManager and
 * DatabaseProvider singletons and FileProvider's root cache, so nothing loaded in one test reaches
 * the next.
 */
package org.ralrabex.shield.Activities;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.ralrabex.shield.TestHelper.activateKnox;
import static org.ralrabex.shield.TestHelper.await;
import static org.ralrabex.shield.TestHelper.idle;
import static org.ralrabex.shield.TestHelper.install;
import static org.ralrabex.shield.TestHelper.laidOut;
import static org.ralrabex.shield.TestHelper.lastMessage;
import static org.ralrabex.shield.TestHelper.startServer;
import static org.ralrabex.shield.TestHelper.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralrabex.shield.R;
import org.ralrabex.shield.TestHelper;
import org.ralrabex.shield.utils.AppPrefs;
import org.ralrabex.shield.utils.AppsManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import db.DatabaseProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import shieldserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PackageManagerActivityTest {
    /**
     * Package names of the fake apps; GAME is also imported by the detail screen's tests.
     */
    static final String GAME = "com.example.bloat.game", NOTES = "com.example.notes", CAMERA = "com.example.camera";
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppPrefs prefs = new AppPrefs(context);
    private StubServer server;
    /**
     * Kept as a field so a test can pause and resume the same activity instance.
     */
    private ActivityController<PackageManagerActivity> screen;

    /** Installs the test apps, activates the device's Knox licence and sets the flags it and device admin activation leave. */
    static void setUpDevice(Context context) throws Exception {
        // Nulling AppsManager's static instance by reflection makes the next getInstance build a
        // fresh manager, so an app list loaded by an earlier test is not reused.
        Field instance = AppsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        install(GAME, "Bloat Game", 0);
        // CAMERA is the only app given FLAG_SYSTEM, so the system filter in the first test shrinks
        // the list to exactly one app.
        install(CAMERA, "Camera", ApplicationInfo.FLAG_SYSTEM);
        install(NOTES, "Notes", 0);
        activateKnox();
        AppPrefs prefs = new AppPrefs(context);
        // These three flags are set directly rather than earned through login and admin
        // activation.
        prefs.setLoggedIn(true);
        prefs.setElm(true);
        prefs.setAdmin(true);
    }

    @Before
    public void setUp() throws Exception {
        setUpDevice(context);
        // With this flag true the intro popup stays closed; the intro test sets it back to false.
        prefs.writeBoolean(true, "dontShowAppIntro");
    }

    @After
    public void tearDown() throws Exception {
        // server stays null unless a test started it, so only those tests stop one.
        if (server != null) server.stop();
        tearDownDevice();
    }

    /** Closes the database the screens opened, so the next test starts with its own. */
    static void tearDownDevice() throws Exception {
        // The idle comes before the database is closed, so work the screens queued has time to end
        // first.
        idle(100);
        Field instance = DatabaseProvider.class.getDeclaredField("instance");
        instance.setAccessible(true);
        DatabaseProvider provider = (DatabaseProvider) instance.get(null);
        // provider is null when no screen opened the database in this test, for example when a
        // test only calls AppsManager directly.
        if (provider != null) provider.getDatabase().close();
        // Clearing the static instance makes the next DatabaseProvider access open a new database
        // in the next test's directory.
        instance.set(null, null);
        // FileProvider keeps the roots it resolved, which lie in this test's own directory.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    private PackageManagerActivity open() throws Exception {
        screen = Robolectric.buildActivity(PackageManagerActivity.class).setup();
        PackageManagerActivity a = screen.get();
        // The list loads in the background, and the count label stays empty until it is done, so
        // await polls for text. The extra idle lets the rows bind before helpers read them.
        await(() -> !count(a).isEmpty());
        idle(200);
        return a;
    }

    private static String count(PackageManagerActivity a) {
        return text(a.findViewById(R.id.txApps));
    }

    /**
     * Only child views that are laid out are scanned, so a package scrolled out of view raises the
     * AssertionError even though it is in the adapter.
     */
    private static View row(PackageManagerActivity a, String pkg) {
        RecyclerView list = laidOut(a.findViewById(R.id.container));
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (pkg.equals(text(child.findViewById(R.id.textPackageName)))) return child;
        }
        throw new AssertionError("no row " + pkg);
    }

    /** A tap, or with holdMs past the long-press timeout, a long press. */
    private static void touch(PackageManagerActivity a, String pkg, long holdMs) {
        TestHelper.touch(a.findViewById(R.id.container), row(a, pkg), holdMs);
    }

    private static Dialog popup(int viewId) {
        Dialog found = null;
        // No break, so when several showing dialogs hold the view, the last one in ShadowDialog's
        // list wins; null means none holds it.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(viewId) != null) found = d;
        return found;
    }

    private static void click(int viewId) {
        // popup returns null when no dialog holds the view, and that throws a NullPointerException
        // here.
        popup(viewId).findViewById(viewId).performClick();
        idle();
    }

    private static void confirm() throws InterruptedException {
        // The loop polls up to 100 times, 20 ms each (about 2 s), until the latest dialog's
        // negative button is visible, which marks the dialog as fully shown. Only then is the
        // positive button pressed.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).getVisibility() != View.VISIBLE; i++) idle(20);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
    }

    /** Opens the filter popup from its menu item and picks one of its entries. */
    private static void filter(PackageManagerActivity a, int itemId) throws Exception {
        // Opening the filter popup goes through the real menu item. The entry itself is then
        // chosen by calling the private handler reflectively with a RoboMenuItem that carries only
        // the entry's id.
        shadowOf(a).getOptionsMenu().performIdentifierAction(R.id.action_filter, 0);
        Method pick = PackageManagerActivity.class.getDeclaredMethod("onFilterMenuItemSelected", MenuItem.class);
        pick.setAccessible(true);
        pick.invoke(a, new RoboMenuItem(itemId));
    }

    private static SearchView search(PackageManagerActivity a, String text) {
        MenuItem item = shadowOf(a).getOptionsMenu().findItem(R.id.action_search);
        // The action view must be expanded before it holds a usable SearchView. setQuery with
        // false filters the list without submitting.
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        search.setQuery(text, false);
        return search;
    }

    private static void back(PackageManagerActivity a) {
        // Both down and up are sent so the activity sees a complete back press, not just a key
        // down.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private int state(String pkg) {
        // Returns 0 (the default state) for an app never changed, so the tests compare against
        // DISABLED rather than ENABLED.
        return context.getPackageManager().getApplicationEnabledSetting(pkg);
    }

    private void disable(String pkg) {
        // Disables through the package manager itself, as if the app was already off before the
        // screen opened.
        context.getPackageManager().setApplicationEnabledSetting(pkg, COMPONENT_ENABLED_STATE_DISABLED, 0);
    }

    @Test
    public void listsSearchesFiltersAndBackClosesSearchThenFilterThenScreen() throws Exception {
        PackageManagerActivity a = open();
        // Four rows: the three fake apps plus this app's own package, which the own-app long-press
        // test relies on.
        assertEquals("4 apps", count(a));
        assertEquals("Notes", ((TextView) row(a, NOTES).findViewById(R.id.title)).getText().toString());
        filter(a, R.id.action_system);
        assertEquals("1 apps", count(a));
        SearchView search = search(a, "note");
        assertEquals("1 apps", count(a));

        // The first back press only collapses the search, the second clears the system filter
        // (back to four), and only the third finishes the screen.
        back(a);
        assertTrue(search.isIconified());
        back(a);
        assertEquals("4 apps", count(a));
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void introIsShownUntilItsBoxIsTicked() throws Exception {
        // false makes the intro popup appear on open.
        prefs.writeBoolean(false, "dontShowAppIntro");
        open();
        ((CheckBox) popup(R.id.cbIntro).findViewById(R.id.cbIntro)).setChecked(true);
        // Closing with the box ticked stores dontShowAppIntro, so the second open finds no intro
        // popup.
        click(R.id.bCancle);
        assertTrue(prefs.readBoolean("dontShowAppIntro"));
        open();
        assertEquals(null, popup(R.id.cbIntro));
    }

    @Test
    public void tapOpensTheDetailOfThatApp() throws Exception {
        PackageManagerActivity a = open();
        // A 10 ms hold counts as a tap.
        touch(a, NOTES, 10);
        assertEquals(PackageManagerDetail.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        AppsManager apps = AppsManager.getInstance();
        // The tap stores the row's index as the manager's mode, and the detail screen reads the
        // app back through getApps().get(getMode()).
        assertEquals(NOTES, apps.getApps().get(apps.getMode()).getPackageName());

        // Uninstalled there (the system completing Knox's uninstall), it leaves the list and the count on return.
        shadowOf(context.getPackageManager()).deletePackage(NOTES);
        // Pausing and resuming makes the screen check its list again, so the removed package drops
        // out of both the label and the adapter (four to three).
        screen.pause().resume();
        assertEquals("3 apps", count(a));
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.container)).getAdapter().getItemCount());
    }

    @Test
    public void longPressDisablesThenEnablesThroughKnox() throws Exception {
        PackageManagerActivity a = open();
        // An 800 ms hold is past the long-press timeout, so it toggles the app: the first press
        // disables NOTES and the second re-enables it.
        touch(a, NOTES, 800);
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(NOTES));
        assertEquals("Notes disabled", ShadowToast.getTextOfLatestToast());
        touch(a, NOTES, 800);
        assertNotEquals(COMPONENT_ENABLED_STATE_DISABLED, state(NOTES));
    }

    @Test
    public void longPressOnThisAppDisablesNothing() throws Exception {
        PackageManagerActivity a = open();
        // A long press on this app's own row is refused with the toast_adb_disabled message
        // instead of disabling anything.
        touch(a, context.getPackageName(), 800);
        assertNotEquals(COMPONENT_ENABLED_STATE_DISABLED, state(context.getPackageName()));
        assertEquals(context.getString(R.string.toast_adb_disabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportsSharesAndImportsTheDisabledList() throws Exception {
        // GAME is disabled before the screen opens, so the export has an entry to write.
        disable(GAME);
        PackageManagerActivity a = open();
        shadowOf(a).clickMenuItem(R.id.action_export_manager);
        click(R.id.bExport);
        // The export writes ShieldDisabled.xml into the external files directory, with each
        // disabled package as a <string> element.
        File file = new File(a.getExternalFilesDir(null), "ShieldDisabled.xml");
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("<string>" + GAME + "</string>"));
        assertTrue(ShadowToast.showedToast("File created: " + file));
        click(R.id.bShareFile);
        // Sharing starts a chooser; the real share intent sits in its EXTRA_INTENT and carries a
        // content Uri from the app's FileProvider authority.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.ralrabex.shield.fileprovider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // Setting 0 restores the default state, so importing the list has to disable GAME again,
        // and only after confirm.
        context.getPackageManager().setApplicationEnabledSetting(GAME, 0, 0);
        shadowOf(a).clickMenuItem(R.id.action_import_manager);
        click(R.id.bImport);
        confirm();
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(GAME));
    }

    @Test
    public void uploadsTheListAndDownloadsItBackFromTheServer() throws Exception {
        // Uploading needs the stub server, a username, an auth token and a device id stored under
        // the key "did".
        server = startServer();
        prefs.setUsername("demo");
        prefs.setAuthToken("tok-demo-7f3a9c21");
        prefs.writeString("did-demo-phone-0002", "did");
        disable(NOTES);
        PackageManagerActivity a = open();
        shadowOf(a).clickMenuItem(R.id.action_export_manager);
        click(R.id.bUpload);
        // The idle gives the network round trip time to end before the reported message is read.
        idle(800);
        assertEquals(context.getString(R.string.list_uploaded), lastMessage());

        context.getPackageManager().setApplicationEnabledSetting(NOTES, 0, 0);
        shadowOf(a).clickMenuItem(R.id.action_import_manager);
        click(R.id.bDownload);
        idle(800);
        // The download asks for the same confirmation as a file import before applying the list.
        confirm();
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(NOTES));
    }

    @Test
    public void enableAllThenHideFilteredThenRefresh() throws Exception {
        disable(GAME);
        disable(NOTES);
        PackageManagerActivity a = open();
        // Enable-all asks for confirmation and then re-enables every disabled app, here both GAME
        // and NOTES.
        shadowOf(a).clickMenuItem(R.id.action_enableAll);
        confirm();
        assertNotEquals(COMPONENT_ENABLED_STATE_DISABLED, state(GAME));
        assertNotEquals(COMPONENT_ENABLED_STATE_DISABLED, state(NOTES));

        filter(a, R.id.action_user);
        // With the user filter active, hide-filtered disables the apps the filter shows, and NOTES
        // is among them.
        shadowOf(a).clickMenuItem(R.id.action_hide_filtered);
        idle(300);
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(NOTES));
        SearchView search = search(a, "note");
        // The search "note" narrows the filtered list to the single Notes app.
        assertEquals("1 apps", count(a));

        install("com.example.notes.two", "Notes Two", 0);
        // fastLoad is turned off before the refresh. Afterwards the still-active search for "note"
        // matches both Notes apps, so the count goes from one to two.
        prefs.writeBoolean(false, "fastLoad");
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        idle(600);
        assertEquals("2 apps", count(a));
    }

    @Test
    public void aboutAndDeepLinksPagesOpen() throws Exception {
        PackageManagerActivity a = open();
        shadowOf(a).clickMenuItem(R.id.action_about);
        assertEquals(About.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.action_deeplinks);
        // The deep links item opens a plain ACTION_VIEW intent rather than one of the app's own
        // screens.
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void anAppWithoutActivitiesHasAnEmptyList() throws Exception {
        AppsManager apps = AppsManager.getInstance();
        // The manager is set up here without any screen. NOTES was installed without activities,
        // so getActivities gives an empty array rather than null.
        apps.init(context);
        assertEquals(0, apps.getActivities(NOTES).length);
    }
}

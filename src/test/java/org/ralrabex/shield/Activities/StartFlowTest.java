/*
 * Walks the app's entry path (welcome pages, login, setup and the dashboard) and the guards that
 * route between them, against a StubServer started before each test and stopped after it. Progress
 * is read from AppPrefs flags (logged in, welcome seen, setup complete) and from the class of the
 * intent each activity starts, via next(). Asynchronous results are awaited on a condition, and
 * private activity fields are read or reset with ReflectionHelpers where no view shows the state.
 * The helpers login, setupForDemo and dashboardFor set the prefs an activity needs before it is
 * built, because routing is decided during creation.
 */
package org.ralrabex.shield.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.ralrabex.shield.TestHelper.activateAdmin;
import static org.ralrabex.shield.TestHelper.activateKnox;
import static org.ralrabex.shield.TestHelper.await;
import static org.ralrabex.shield.TestHelper.install;
import static org.ralrabex.shield.TestHelper.startServer;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralrabex.shield.R;
import org.ralrabex.shield.utils.AppPrefs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import shieldserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    private StubServer server;
    private AppPrefs settings;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server here, and stopServer in @After stops it, so no server
        // outlives its test.
        server = startServer();
        settings = new AppPrefs(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static Class<?> next(Activity activity) {
        // getNextStartedActivity consumes the intent, so repeated calls on one activity return
        // successive starts and null once none is left.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : shadowOf(intent).getIntentClass();
    }

    /**
     * Builds a fresh LoginActivity, types the credentials and clicks login. The answer arrives
     * asynchronously, so callers await the error text or the logged-in flag.
     */
    private LoginActivity login(String username, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.loginUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.loginPassword)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        return activity;
    }

    @Test
    public void loginRefusesWrongPasswordAndEmptyFieldsThenOpensTheDashboard() throws Exception {
        LoginActivity wrong = login("demo", "nope");
        TextView error = wrong.findViewById(R.id.loginError);
        await(() -> error.getText().length() > 0);
        // A wrong password shows the server's error text, leaves the user logged out and starts
        // nothing.
        assertEquals("User PW incorrect", error.getText().toString());
        assertFalse(settings.isLoggedIn());
        assertNull(next(wrong));

        // Empty fields also produce an error and no login.
        LoginActivity empty = login("", "");
        TextView emptyError = empty.findViewById(R.id.loginError);
        await(() -> emptyError.getText().length() > 0);
        assertFalse(settings.isLoggedIn());

        LoginActivity right = login("demo", "demo-pass");
        // A correct login stores the flag, starts MainActivity and finishes the login screen. It
        // also stores the token, help URL, admin message, display flag and password taken from the
        // server's reply.
        await(() -> settings.isLoggedIn());
        assertEquals(MainActivity.class, next(right));
        assertTrue(right.isFinishing());
        assertEquals("tok-demo-7f3a9c21", settings.getAuthToken());
        assertEquals("https://help.example/shield", settings.getHelpUrl());
        assertEquals("Servers are updated on Sunday.", settings.getAdminMessage());
        assertTrue(settings.isDisplayAdminMessage());
        assertEquals("demo-pass", settings.getPassword());
        // A dashboard built with the same account must end up showing Build.MODEL in ac_model.
        MainActivity dashboard = dashboardFor("demo", "tok-demo-7f3a9c21");
        await(() -> android.os.Build.MODEL.equals(((TextView) dashboard.findViewById(R.id.ac_model)).getText().toString()));
    }

    @Test
    public void dashboardRoutesToLoginWelcomeAndSetup() {
        // The guards are added one flag at a time. Logged out goes to Login and finishes, logged
        // in but not welcomed goes to Welcome, welcomed but not set up goes to Setup, and with all
        // three the dashboard stays.
        MainActivity loggedOut = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class, next(loggedOut));
        assertTrue(loggedOut.isFinishing());

        settings.setLoggedIn(true);
        MainActivity notWelcomed = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(WelcomeActivity.class, next(notWelcomed));

        settings.setWelcomeSeen(true);
        MainActivity notSetUp = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SetupActivity.class, next(notSetUp));

        settings.setSetupComplete(true);
        MainActivity ready = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(ready.isFinishing());
        // Once logged in, LoginActivity forwards straight to the dashboard.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class, next(again));
    }

    @Test
    public void protectedScreenSendsALoggedOutUserToLogin() {
        // About applies the same login guard: logged out it starts Login and finishes; logged in
        // it starts nothing and stays.
        About loggedOut = Robolectric.buildActivity(About.class).setup().get();
        assertEquals(LoginActivity.class, next(loggedOut));
        assertTrue(loggedOut.isFinishing());

        settings.setLoggedIn(true);
        About loggedIn = Robolectric.buildActivity(About.class).setup().get();
        assertNull(next(loggedIn));
        assertFalse(loggedIn.isFinishing());
    }

    @Test
    public void dashboardKeepsTheShieldStatusAndARequiredBiometricLoginWhileRecreated() {
        settings.setLoggedIn(true);
        settings.setWelcomeSeen(true);
        settings.setSetupComplete(true);
        settings.setRequireBioAuth(true);
        ActivityController<MainActivity> dashboard = Robolectric.buildActivity(MainActivity.class).setup();
        // Back to the state of a first resume, before the blocked list has loaded.
        await(() -> ReflectionHelpers.getField(dashboard.get(), "blockedPackages") != null);
        // With blockedPackages cleared, a pause and resume with the shield status on must not turn
        // that status off.
        ReflectionHelpers.setField(dashboard.get(), "blockedPackages", null);
        settings.setShieldStatus(true);
        dashboard.pause().resume();
        assertTrue(settings.isShieldStatus());

        // Recreating keeps the user logged in and the dashboard alive. With biometric login
        // required, a real destroy without recreate clears the logged-in flag.
        dashboard.recreate();
        assertTrue(settings.isLoggedIn());
        assertFalse(dashboard.get().isFinishing());
        dashboard.pause().stop().destroy();
        assertFalse(settings.isLoggedIn());
    }

    @Test
    public void welcomePagesEndInLoginAndMarkItSeen() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        TextView nextButton = activity.findViewById(R.id.nextButton);
        // Three clicks from the first page reach the final page, where next reads onboarding_done
        // and skip is hidden; one more click starts Login.
        for (int page = 0; page < 3; page++) {
            nextButton.performClick();
        }
        assertEquals(activity.getString(R.string.onboarding_done), nextButton.getText().toString());
        assertFalse(activity.findViewById(R.id.skipButton).isShown());
        nextButton.performClick();
        assertEquals(LoginActivity.class, next(activity));
        assertTrue(settings.isWelcomeSeen());

        // The welcome flag is reset so that skipping from the first page is shown to set it on its
        // own.
        settings.setWelcomeSeen(false);
        WelcomeActivity skipped = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        skipped.findViewById(R.id.skipButton).performClick();
        assertEquals(LoginActivity.class, next(skipped));
        assertTrue(settings.isWelcomeSeen());
    }

    /** The shown dialog with this message: the tamper alert stays up and its OK is never pressed. */
    static AlertDialog dialogSaying(String message) {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            // Only a showing androidx AlertDialog whose message view holds exactly this text
            // matches. Returning null lets await keep polling until one appears.
            if (dialog instanceof AlertDialog && dialog.isShowing() && text != null && message.equals(text.getText().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /**
     * Sets everything except setup complete, so SetupActivity stays open. The activity is then
     * polled until its private devices field is set, before any step is clicked.
     */
    private SetupActivity setupForDemo() throws Exception {
        settings.setLoggedIn(true);
        settings.setWelcomeSeen(true);
        settings.setUsername("demo");
        settings.setAuthToken("tok-demo-7f3a9c21");
        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        await(() -> ReflectionHelpers.getField(activity, "devices") != null);
        return activity;
    }

    @Test
    public void setupDisablesTheChosenDeviceListThenNamesTheDeviceAndOpensTheDashboard() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Two apps are installed, and Knox plus the admin flag are enabled, so the chosen list can
        // actually disable them.
        install("com.example.bloat.game", null, 0);
        install("com.example.bloat.news", null, 0);
        activateKnox();
        settings.setAdmin(true);
        SetupActivity activity = setupForDemo();
        ((EditText) activity.findViewById(R.id.displayNameInput)).setText("Kitchen tab");
        TextView nextButton = activity.findViewById(R.id.nextBtn);
        // Clicking next until the button reads finish works whatever the number of steps.
        while (!nextButton.getText().toString().equals(activity.getString(R.string.finish))) {
            nextButton.performClick();
        }
        Spinner devices = activity.findViewById(R.id.deviceSelectSpinner);
        // The spinner holds 3 choices, and choosing index 1 leads to a confirmation for 2
        // packages, the count formatted into disable_package_message.
        assertEquals(3, devices.getCount());
        devices.setSelection(1);
        nextButton.performClick();
        String question = activity.getString(R.string.disable_package_message, 2);
        await(() -> dialogSaying(question) != null);
        // Confirming disables both apps, marks setup complete, starts the dashboard, stores the
        // typed device name and toasts the path of the saved package list.
        dialogSaying(question).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getApplicationEnabledSetting("com.example.bloat.game"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getApplicationEnabledSetting("com.example.bloat.news"));
        assertTrue(settings.isSetupComplete());
        assertEquals(MainActivity.class, next(activity));
        assertEquals("Kitchen tab", settings.getDeviceName());
        assertTrue(ShadowToast.showedToast("Package list saved to " + new File(activity.getExternalFilesDir(null), "ShieldDisabledAccount.xml")));
    }

    @Test
    public void setupKnoxSwitchShowsTheLicenceRefusal() throws Exception {
        // A manufacturer and an agent package are set up and an admin is active, but Knox is not
        // activated. The licence check is expected to fail.
        ShadowBuild.setManufacturer("samsung");
        install("com.samsung.klmsagent", null, 0);
        activateAdmin();
        SetupActivity activity = setupForDemo();
        // Two next clicks reach the page with the Knox switch.
        activity.findViewById(R.id.nextBtn).performClick();
        activity.findViewById(R.id.nextBtn).performClick();
        SwitchCompat knox = activity.findViewById(R.id.toggleKnox);
        knox.setChecked(true);
        // The refusal unchecks the switch asynchronously and stores ERROR_KLM_LICENSE_ERROR under
        // "KnoxError", so the test waits for both.
        await(() -> !knox.isChecked() && settings.readString("KnoxError").length() > 0);
        assertFalse(settings.isKnoxValid());
        assertEquals(activity.getString(R.string.ERROR_KLM_LICENSE_ERROR), settings.readString("KnoxError"));
    }

    @Test
    public void dashboardCardsAndMenuOpenTheirScreens() throws Exception {
        settings.setLoggedIn(true);
        settings.setWelcomeSeen(true);
        settings.setSetupComplete(true);
        settings.setUsername("demo");
        settings.setAuthToken("tok-demo-7f3a9c21");
        activateAdmin();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advancing the looper 200 ms lets the dashboard's delayed startup work fill in the
        // username.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertEquals("demo", ((TextView) activity.findViewById(R.id.ac_username)).getText().toString());
        // cards and screens are parallel arrays: the card at index i must start the screen at the
        // same index, so a new card needs an entry at the same position in both.
        int[] cards = {R.id.card_disable, R.id.card_settings, R.id.card_help, R.id.card_admin, R.id.card_features,
                R.id.card_ai, R.id.card_firewall, R.id.card_phone};
        Class<?>[] screens = {PackageManagerActivity.class, PreferencesActivity.class, HelpActivity.class,
                AdminActivity.class, FeaturesActivity.class, AiActivity.class, FirewallActivity.class, PhoneActivity.class};
        for (int i = 0; i < cards.length; i++) {
            // buttonClicked is called directly with each card view, and next() consumes each
            // start, so every card is checked on its own.
            activity.buttonClicked(activity.findViewById(cards[i]));
            assertEquals(screens[i], next(activity));
        }
        activity.findViewById(R.id.ac_username).performClick();
        assertEquals(DeviceActivity.class, next(activity));
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(About.class, next(activity));
        // Logout starts Login and clears the logged-in flag.
        shadowOf(activity).clickMenuItem(R.id.action_Logout);
        assertEquals(LoginActivity.class, next(activity));
        assertFalse(settings.isLoggedIn());
    }

    /**
     * Depth-first search for a TextView with exactly this text under view, for text shown in a
     * view the test has no id for.
     */
    static boolean shows(android.view.View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets all three routing flags so the dashboard stays, sets the account and clears the user
     * date. It then advances the looper 700 ms so the dashboard's delayed work runs.
     */
    private MainActivity dashboardFor(String username, String token) {
        settings.setLoggedIn(true);
        settings.setWelcomeSeen(true);
        settings.setSetupComplete(true);
        settings.setUsername(username);
        settings.setAuthToken(token);
        settings.setUserDate("");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
        return activity;
    }

    @Test
    public void accountCheckOffersLogoutOnABadTokenAndBansABannedAccount() throws Exception {
        MainActivity refused = dashboardFor("demo", "stale-token");
        String offer = refused.getString(R.string.switchAccount);
        // With a refused token the dashboard offers switchAccount but does not log the user out by
        // itself.
        await(() -> shows(refused.getWindow().getDecorView(), offer));
        assertTrue(settings.isLoggedIn());

        // A banned account sets the "Ban" pref and ends the login.
        dashboardFor("banned", "tok-banned-5e8d2b40");
        await(() -> settings.readBoolean("Ban"));
        assertFalse(settings.isLoggedIn());
    }

    @Test
    public void dashboardShieldChargeChatHelpAndProfileOwner() throws Exception {
        install("com.example.bloat.game", null, 0);
        // The installed app is stored in the "packages" pref, and Knox and admin are enabled, so
        // switching the shield on has a package to act on.
        settings.writeString("com.example.bloat.game", "packages");
        activateKnox();
        settings.setAdmin(true);
        MainActivity activity = dashboardFor("demo", "tok-demo-7f3a9c21");
        TextView shieldStatus = activity.findViewById(R.id.ac_shield_status);
        assertEquals(activity.getString(R.string.shieldOff), shieldStatus.getText().toString());
        // The shield card is clicked only after blockedPackages is loaded; confirming
        // enableMessage then turns the status to shieldOn asynchronously.
        await(() -> ReflectionHelpers.getField(activity, "blockedPackages") != null);
        activity.findViewById(R.id.card_shield).performClick();
        dialogSaying(activity.getString(R.string.enableMessage)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shieldStatus.getText().toString().equals(activity.getString(R.string.shieldOn)));

        activity.findViewById(R.id.card_charge).performClick();
        // The charge card turns secure charging on at once, with no dialog.
        assertTrue(settings.isSecureCharging());

        // The chat card starts an ACTION_VIEW intent, and the help menu item opens HelpActivity.
        activity.buttonClicked(activity.findViewById(R.id.card_chat));
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        shadowOf(activity).clickMenuItem(R.id.main_menu_help);
        assertEquals(HelpActivity.class, next(activity));

        activity.buttonClicked(activity.findViewById(R.id.card_profile_owner));
        // The profile-owner card starts nothing here, and the dashboard stays open.
        assertNull(next(activity));
        assertFalse(activity.isFinishing());
    }
}

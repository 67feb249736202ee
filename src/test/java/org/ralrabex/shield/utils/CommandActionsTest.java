/*
 * Checks CommandActions on the paths it takes by device state. Without Knox, root or device
 * ownership nothing is disabled. As device owner, a password reset goes through a stored and
 * activated reset token. Installing an app opens a content URI, and starting it finds its launcher
 * activity. On a rooted device without Knox, processes and components are handled through shell
 * commands. The last case swaps ShellUtils for the Shell shadow, which records each command and
 * fakes the shell's reply.
 */
package org.ralrabex.shield.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.ralrabex.shield.TestHelper.activateKnox;
import static org.ralrabex.shield.TestHelper.install;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.FileProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralrabex.shield.receivers.AdminReceiver;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CommandActionsTest {
    /**
     * A made-up package name; the tests that need it in the package manager install it first.
     */
    private static final String PKG = "com.example.bloat.game";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a new instance on each call; the reset-password and install tests keep one in a local
     * so both of their calls act on the same object.
     */
    private CommandActions actions() {
        return new CommandActions(context, new AppPrefs(context), new ShieldLogger(context), new ShieldUtils(context));
    }

    @Test
    public void withoutKnoxRootOrOwnerNothingIsDisabled() {
        install(PKG, "Game", 0);
        // With no Knox, root or owner path open, setAppEnabled reports failure.
        assertFalse(actions().setAppEnabled(PKG, "0"));
    }

    @Test
    public void resetPasswordWithTheStoredTokenSetsIt() {
        activateKnox();
        ComponentName admin = new ComponentName(context, AdminReceiver.class);
        ShadowDevicePolicyManager dpm = shadowOf(context.getSystemService(DevicePolicyManager.class));
        // The app's AdminReceiver is made device owner, so the owner path is open alongside Knox.
        dpm.setDeviceOwner(admin);
        CommandActions actions = actions();
        // resetPassword runs first so a reset token exists; the shadow only activates a token
        // already set for that admin, so these two lines cannot be swapped.
        actions.resetPassword();
        dpm.activateResetToken(admin);
        actions.resetPasswordWithToken("2468");
        // The shadow records the last password it was given, which shows the token call went
        // through.
        assertEquals("2468", dpm.getLastSetPassword());
    }

    @Test
    public void installAndStartOpenTheirScreens() {
        // install returns the package's info; the APK path set here gives copyInstallApk a file to
        // share.
        install(PKG, "Game", 0).applicationInfo.publicSourceDir = "/data/app/" + PKG + "/base.apk";
        ComponentName main = new ComponentName(PKG, PKG + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter on Main lets the package manager resolve a launch activity for
        // the package, which startApp needs to return true here.
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);
        CommandActions actions = actions();
        actions.copyInstallApk(PKG);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The install screen receives a content URI, as FileProvider gives, not a file path.
        assertEquals("content", install.getData().getScheme());
        assertTrue(actions.startApp(PKG));
        // FileProvider keeps the roots it resolved, which lie in this test's own directory.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** The shell of a rooted device where no process of the package is left. */
    @Implements(ShellUtils.class)
    public static class Shell {
        /**
         * Static and shared by every test in this class; the test reads only the last command, so
         * earlier entries do not matter.
         */
        static final List<String> commands = new ArrayList<>();

        @Implementation
        protected static String runCommand(String cmd, boolean asRoot) {
            commands.add(cmd);
            // Only a command carrying the echo fallback gets "stopped", standing for a check that
            // finds no process left; every other command gets empty output.
            return cmd.contains("|| echo stopped") ? "stopped\n" : "";
        }
    }

    /**
     * Robolectric applies shadows only to instrumented classes, so the app's utils package is
     * listed for Shell to replace ShellUtils.
     */
    @Test
    @Config(shadows = Shell.class, instrumentedPackages = "org.ralrabex.shield.utils")
    public void rootedWithoutKnoxStopsAndChangesComponentsThroughTheShell() {
        // Marks the device as rooted in the prefs; Knox is not activated in this test.
        new AppPrefs(context).writeBoolean(true, "root");
        CommandActions actions = actions();
        // killProcess succeeds because the Shell shadow reports the package as stopped.
        assertTrue(actions.killProcess(PKG));
        actions.setComponentState(new ComponentName(PKG, PKG + ".Main"), false);
        // The component change is the last shell command, with package and class joined by "/" and
        // quoted.
        assertEquals("pm disable '" + PKG + "/" + PKG + ".Main'", Shell.commands.get(Shell.commands.size() - 1));
    }
}

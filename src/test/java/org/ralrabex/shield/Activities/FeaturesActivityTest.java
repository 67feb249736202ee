/*
 * Robolectric tests for the features screen. Each test opens FeaturesActivity through open, with
 * Knox activated first when asked, then drives its switches and checks the Knox restriction
 * policy, the package manager and AppPrefs. flipAndReread is the shared step: it clicks a switch,
 * pauses and resumes the screen, runs pending main-thread work, and reads the switch again, so
 * each assertion sees the state the screen reloaded rather than what the click set on the widget.
 * The last two tests set the device admin and the stored Knox flag without a licence, and check
 * that Knox refusals come back as failures.
 */
package org.ralrabex.shield.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.ralrabex.shield.TestHelper.activateAdmin;
import static org.ralrabex.shield.TestHelper.activateKnox;
import static org.ralrabex.shield.TestHelper.idle;
import static org.ralrabex.shield.TestHelper.install;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.widget.SwitchCompat;

import com.samsung.android.knox.EnterpriseDeviceManager;

import app.knox.FirewallManager;
import app.knox.KnoxDeviceControl;
import app.knox.KnoxPhone;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralrabex.shield.R;
import org.ralrabex.shield.utils.AppPrefs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeaturesActivityTest {
    /**
     * Each test writes flags through prefs on the Robolectric application context before opening
     * the screen, and reads stored results from it afterwards.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppPrefs prefs = new AppPrefs(context);

    /**
     * Knox is activated and the logged-in flag stored before setup, so the screen sees both while
     * it is created. The controller is returned so tests can pause and resume the same screen.
     */
    private ActivityController<FeaturesActivity> open(boolean knox) {
        if (knox) {
            activateKnox();
        }
        prefs.setLoggedIn(true);
        return Robolectric.buildActivity(FeaturesActivity.class).setup();
    }

    /**
     * Depth-first walk that collects switches in view-tree order. A switch's own children are not
     * searched, and views that are neither switches nor groups are skipped.
     */
    private static void switches(View view, List<SwitchCompat> found) {
        if (view instanceof SwitchCompat) {
            found.add((SwitchCompat) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                switches(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** Flips a switch, leaves the screen and comes back, so it shows what was read back. */
    private static boolean flipAndReread(ActivityController<FeaturesActivity> screen, int id) {
        SwitchCompat sw = screen.get().findViewById(id);
        sw.performClick();
        // Pausing and resuming makes the screen show its switches again from stored state. idle
        // then runs any work that posted, so the reread below reflects that state.
        screen.pause().resume();
        idle();
        return ((SwitchCompat) screen.get().findViewById(id)).isChecked();
    }

    @Test
    public void everySwitchShowsTheStateItSets() {
        ActivityController<FeaturesActivity> screen = open(true);
        List<SwitchCompat> all = new ArrayList<>();
        switches(screen.get().findViewById(android.R.id.content), all);
        // 35 is the number of SwitchCompat views under the content root, so adding or removing a
        // switch in the layout changes this count.
        assertEquals(35, all.size());
        for (SwitchCompat sw : all) {
            // swLockApp is left out because clicking it opens an app-picker dialog rather than
            // flipping a stored state (see the next test).
            if (sw.getId() != R.id.swLockApp) {
                boolean before = sw.isChecked();
                // The resource entry name is the failure message, so a mismatch names the switch
                // that did not keep its state.
                assertEquals(screen.get().getResources().getResourceEntryName(sw.getId()), !before, flipAndReread(screen, sw.getId()));
            }
        }
        // Both camera switches set the one Knox camera state; the launcher switch the login screen.
        boolean disabled = ((SwitchCompat) screen.get().findViewById(R.id.swKnoxCamera2)).isChecked();
        // With the camera switch checked, Knox must report the camera disabled; the false argument
        // only keeps the query from showing a message.
        assertEquals(!disabled, EnterpriseDeviceManager.getInstance(context).getRestrictionPolicy().isCameraEnabled(false));
        // swKnoxAc3 shows the same camera state the other way round, so it is unchecked exactly
        // when swKnoxCamera2 is checked.
        assertEquals(disabled, !((SwitchCompat) screen.get().findViewById(R.id.swKnoxAc3)).isChecked());
        // The loop turned swEnableLogin off, which disables the LoginActivity component and reads
        // back as unchecked.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, LoginActivity.class)));
        assertFalse(((SwitchCompat) screen.get().findViewById(R.id.swEnableLogin)).isChecked());
    }

    @Test
    public void theLockAppIsPickedByLabelAndClearedWhenOff() throws Exception {
        // The label "Puzzle Game" is what the picker matches against to find the package.
        install("com.example.bloat.game", "Puzzle Game", 0);
        ActivityController<FeaturesActivity> screen = open(true);
        screen.get().findViewById(R.id.swLockApp).performClick();
        // Gives work started by the click time to post back before idle drains the main looper and
        // the picker can be found.
        Thread.sleep(200);
        idle();
        // Several dialogs may be shown, so the picker is the one holding edtAppLock.
        Dialog picker = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.edtAppLock) != null).findFirst().get();
        ((AutoCompleteTextView) picker.findViewById(R.id.edtAppLock)).setText("Puzzle Game");
        picker.findViewById(R.id.btnSaveAppLock).performClick();
        // Typing the label stores the package name under "selectedApp", and the selected flag
        // follows.
        assertEquals("com.example.bloat.game", prefs.readString("selectedApp"));
        assertTrue(prefs.isAppSelected());
        // Turning the switch off reads back unchecked and empties the stored package.
        assertFalse(flipAndReread(screen, R.id.swLockApp));
        assertEquals("", prefs.readString("selectedApp"));
    }

    @Test
    public void aKnoxSwitchWithoutKnoxOrWithoutItsLicenceReportsTheFailureAndChangesNothing() {
        ActivityController<FeaturesActivity> screen = open(false);
        assertFalse(((SwitchCompat) screen.get().findViewById(R.id.swKnoxWifi)).isChecked());
        assertFalse(flipAndReread(screen, R.id.swKnoxWifi));
        // The toast carries the boolean the Knox call returned.
        assertEquals("Returned: false", ShadowToast.getTextOfLatestToast());
        // Admin active and the Knox flag stored, but no licence on the device: Knox refuses the change.
        activateAdmin();
        prefs.setKnoxValid(true);
        ShadowToast.reset();
        // The screen is opened again so it is created with the admin and the Knox flag now in
        // place.
        screen = open(false);
        assertFalse(flipAndReread(screen, R.id.swKnoxWifi));
        assertEquals("Returned: false", ShadowToast.getTextOfLatestToast());
        // The licence is activated only after the refused call, so Wi-Fi still reading enabled
        // shows the refusal left the policy unchanged.
        EnterpriseDeviceManager.getInstance(context).activateLicenseForTests();
        assertTrue(EnterpriseDeviceManager.getInstance(context).getRestrictionPolicy().isWiFiEnabled(false));
    }

    @Test
    public void knoxWrappersReportARefusalAsAFailureAndADoneChangeAsDone() {
        // Admin and the Knox flag but no licence: Knox refuses every change.
        activateAdmin();
        prefs.setKnoxValid(true);
        assertFalse(new KnoxDeviceControl(context).setMicrophoneEnabled(false));
        assertFalse(new KnoxPhone(context).setCopyContactToSimAllowed(false));
        // removeDomainList reports through an int code rather than a boolean; refused, it returns
        // 3.
        assertEquals(3, new FirewallManager(context).removeDomainList(new ArrayList<>(List.of("ads.example"))));
        activateKnox();
        // Power saving is turned off first so that enablePowerSaving has a change to make.
        EnterpriseDeviceManager.getInstance(context).getRestrictionPolicy().allowPowerSavingMode(false);
        assertTrue(new KnoxDeviceControl(context).enablePowerSaving());
        assertTrue(EnterpriseDeviceManager.getInstance(context).getRestrictionPolicy().isPowerSavingModeAllowed());
        // A second call with power saving already allowed still reports success.
        assertTrue(new KnoxDeviceControl(context).enablePowerSaving());
    }
}

/*
 * Robolectric tests for the help, settings and shell screens, each run with the logged-in flag
 * stored by logIn. The settings test changes the theme through the preference's own listener and
 * checks that both the settings screen and an already open help screen take it up on resume. It
 * then uses the notification page to set the texts that DeviceAdmin shows after failed and
 * successful unlocks. The help test feeds a login reply into loadUserData and follows the buttons'
 * links. The shell tests type a command, run it and wait with await for output that arrives from
 * work off the main thread.
 */
package org.ralrabex.shield.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.ralrabex.shield.TestHelper.await;
import static org.ralrabex.shield.TestHelper.idle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralrabex.shield.R;
import org.ralrabex.shield.receivers.DeviceAdmin;
import org.ralrabex.shield.utils.AppPrefs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpSettingsShellTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void logIn() {
        new AppPrefs(context).setLoggedIn(true);
    }

    /**
     * The platform fragment manager's first fragment is the preference page being shown.
     */
    private static PreferenceFragment fragment(ActivityController<SettingsActivity> settings) {
        return (PreferenceFragment) settings.get().getFragmentManager().getFragments().get(0);
    }

    @Test
    public void themeChosenInSettingsIsPickedUpOnResume() {
        ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class).setup();
        HelpActivity before = help.get();
        ActivityController<SettingsActivity> general = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Two header entries; clicking the first opens the general page, which holds the theme.
        assertEquals(2, general.get().getListAdapter().getCount());
        general.get().getListView().performItemClick(null, 0, 0);
        idle();
        ListPreference theme = (ListPreference) fragment(general).findPreference("pref_theme");
        assertEquals("Light", theme.getSummary());
        // What the list dialog does on a choice: ask the listener, then store the value.
        theme.getOnPreferenceChangeListener().onPreferenceChange(theme, "2");
        // The summary follows the stored value: "2" shows as Dark.
        theme.setValue("2");
        assertEquals("Dark", theme.getSummary());
        general.pause().resume();
        idle();
        // On resume the settings screen applies the dark theme resource.
        assertEquals(R.style.AppCompat_Material_Dark, general.get().getThemeResId());

        help.pause().resume();
        idle();
        // The help controller now holds a new instance, so resume recreated the screen for the new
        // theme.
        assertNotSame(before, help.get());

        fragment(general).findPreference("setup").performClick(fragment(general).getPreferenceScreen());
        assertEquals(SetupActivity.class.getName(), shadowOf(general.get()).getNextStartedActivity().getComponent().getClassName());

        // EXTRA_SHOW_FRAGMENT opens the notification page directly instead of the header list.
        ActivityController<SettingsActivity> ringtone = Robolectric.buildActivity(SettingsActivity.class, new Intent(context, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.NotificationPreferenceFragment.class.getName())).setup();
        assertTrue(fragment(ringtone).findPreference("notifications_new_message_ringtone") instanceof android.preference.RingtonePreference);
        PreferenceFragment page = fragment(ringtone);
        ((SwitchPreference) page.findPreference("SecurityShowMSG")).setChecked(true);
        ((EditTextPreference) page.findPreference("editSecurityToastShown")).setText("Someone tried your PIN");
        ((SwitchPreference) page.findPreference("SecurityShowMSGAfter")).setChecked(true);
        ((EditTextPreference) page.findPreference("editSecurityToastShownAfter")).setText("Welcome back");
        // DeviceAdmin reads the switches and texts just stored and toasts the matching text for
        // each unlock result.
        new DeviceAdmin().onPasswordFailed(context, new Intent());
        assertEquals("Someone tried your PIN", ShadowToast.getTextOfLatestToast());
        new DeviceAdmin().onPasswordSucceeded(context, new Intent());
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpShowsTheVersionAndOpensTheServersHelpLinkAndTheCommunity() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(help.getString(R.string.description) + " " + help.getString(R.string.versionNo),
                ((TextView) help.findViewById(R.id.textVersion)).getText().toString());
        // The login reply as the server sends it; UserData.save stores its helpURL.
        help.loadUserData("{\"result\":\"1\",\"username\":\"demo\",\"helpURL\":\"https://help.example/shield\"}", help.settings);

        help.findViewById(R.id.btnHelp).performClick();
        assertEquals(Uri.parse("https://help.example/shield"), shadowOf(help).getNextStartedActivity().getData());
        help.findViewById(R.id.btnDiscord).performClick();
        // The community button opens a fixed link, not one taken from the reply.
        assertEquals(Uri.parse("https://invite.example/community"), shadowOf(help).getNextStartedActivity().getData());
    }

    @Test
    public void shellRunsTheTypedCommandAndShowsItsOutput() {
        ShellActivity shell = Robolectric.buildActivity(ShellActivity.class).setup().get();
        EditText input = shell.findViewById(R.id.commandInput);
        TextView output = shell.findViewById(R.id.shellOutput);
        input.setText("echo hi");
        shell.findViewById(R.id.runButton).performClick();
        // await polls because the output arrives from work off the main thread; echo adds the
        // trailing newline.
        await(() -> output.getText().toString().equals("hi\n"));

        input.setText("");
        shell.findViewById(R.id.runButton).performClick();
        // An empty command leaves the output empty.
        await(() -> output.getText().toString().isEmpty());

        input.setText("ls /data/data/org.ralrabex.shield/");
        shell.findViewById(R.id.runButton).performClick();
        // Read straight after the click with no wait, because this command is answered at once
        // with a fixed message and does not run.
        assertEquals("ah ah ah didn't say the magic word", output.getText().toString());
        // Nothing in the app starts the shell or the chat: each opens by its own intent.
        assertTrue(context.getPackageManager().resolveActivity(new Intent(context, ShellActivity.class), 0).activityInfo.exported);
        assertTrue(context.getPackageManager().resolveActivity(new Intent(context, ChatActivity.class), 0).activityInfo.exported);
    }

    @Test
    public void shellRunsALongCommandWithoutHoldingTheScreen() {
        ShellActivity shell = Robolectric.buildActivity(ShellActivity.class).setup().get();
        ((EditText) shell.findViewById(R.id.commandInput)).setText("sleep 1; echo done");
        shell.findViewById(R.id.runButton).performClick();
        TextView output = shell.findViewById(R.id.shellOutput);
        // Straight after the click the output is still empty, since the command runs off the main
        // thread.
        assertEquals("", output.getText().toString());
        await(() -> output.getText().toString().equals("done\n"));
    }

    @Test
    public void warrantyCheckReportsKnoxGoodWhenNoBitIsSet() {
        ShellActivity shell = Robolectric.buildActivity(ShellActivity.class).setup().get();
        shell.findViewById(R.id.knoxCheck).performClick();
        String output = ((TextView) shell.findViewById(R.id.shellOutput)).getText().toString();
        // The output is the failure message, so a mismatch shows the full text the check produced.
        assertTrue(output, output.contains("Warranty: 0\n") && output.endsWith("Neither warranty or boot warranty is set. Knox is good"));
    }
}

/*
 * Drives the phone-rule screen under Robolectric as a user would, and checks both the visible list
 * and the Knox PhoneRestrictionPolicy read straight from the device manager. setUp activates Knox,
 * marks the user logged in and builds the activity. add fills and submits the toolbar's add
 * dialog, rows turns the laid-out list into "title action" strings, and each test compares those
 * strings with what the policy reports afterwards. Deleting a rule means touching its row and
 * choosing item 0 of the list dialog that the touch opens.
 */
package org.ralrabex.shield.Activities;

import static org.junit.Assert.assertEquals;
import static org.ralrabex.shield.TestHelper.activateKnox;
import static org.ralrabex.shield.TestHelper.idle;
import static org.ralrabex.shield.TestHelper.laidOut;
import static org.ralrabex.shield.TestHelper.menu;
import static org.ralrabex.shield.TestHelper.text;
import static org.ralrabex.shield.TestHelper.touch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralrabex.shield.R;
import org.ralrabex.shield.utils.AppPrefs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PhoneActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PhoneActivity activity;
    private PhoneRestrictionPolicy policy;

    @Before
    public void setUp() {
        // Knox activation and the logged-in flag are set before buildActivity, so the activity's
        // creation already sees both.
        activateKnox();
        new AppPrefs(context).setLoggedIn(true);
        policy = EnterpriseDeviceManager.getInstance(context).getPhoneRestrictionPolicy();
        activity = Robolectric.buildActivity(PhoneActivity.class).setup().get();
    }

    /**
     * Opens the add dialog from the toolbar menu, picks Allow or Block, enters the number and the
     * call and SMS boxes, then presses add. idle() drains the main looper so the list and the
     * policy have caught up before the caller asserts.
     */
    private void add(boolean allow, String number, boolean call, boolean sms) {
        menu(activity.findViewById(R.id.toolbar), R.id.menuPhoneAdd);
        Dialog popup = ShadowDialog.getLatestDialog();
        ((RadioButton) popup.findViewById(allow ? R.id.ruleAllow : R.id.ruleBlock)).setChecked(true);
        ((EditText) popup.findViewById(R.id.txt_popup_title)).setText(number);
        ((CheckBox) popup.findViewById(R.id.popup_call)).setChecked(call);
        ((CheckBox) popup.findViewById(R.id.popup_sms)).setChecked(sms);
        popup.findViewById(R.id.popup_add).performClick();
        idle();
    }

    /** The rows as "title action": the list as the user reads it. */
    private List<String> rows() {
        // laidOut forces a layout pass so getChildCount counts real rows; only child views that
        // exist after that layout are read.
        RecyclerView list = laidOut(activity.findViewById(R.id.list_rules));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i).findViewById(R.id.rule_title)) + " " + text(list.getChildAt(i).findViewById(R.id.rule_action)));
        }
        return rows;
    }

    @Test
    public void addsDeletesAndClearsCallAndSmsRules() {
        // With no rules the list holds one placeholder row: its title is the
        // shieldx_phone_phone_is string and its action text is empty, hence the trailing space.
        assertEquals(List.of(activity.getString(R.string.shieldx_phone_phone_is) + " "), rows());
        add(false, "111", true, false);
        add(false, "222", false, true);
        add(true, "333", true, false);
        // The list is not in add order: 333 was added after 222 yet shows before it, with call
        // rules grouped ahead of SMS. Only the blocked 111 lands in the incoming call restriction.
        assertEquals(List.of("111 Block | Calls", "333 Allow | Calls", "222 Block | SMS"), rows());
        assertEquals("111", policy.getIncomingCallRestriction(true));

        // Delete the blocked SMS row through its dialog: only that rule goes.
        RecyclerView list = activity.findViewById(R.id.list_rules);
        // Index 2 is the "222 Block | SMS" row in the order asserted above; touching it opens an
        // AlertDialog list whose item 0 deletes the rule.
        touch(list, list.getChildAt(2), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(List.of("111 Block | Calls", "333 Allow | Calls"), rows());
        // The SMS restriction is now empty while both call rules stay, and the allowed 333 sits in
        // the call exception patterns, not in the restriction.
        assertEquals("", policy.getIncomingSmsRestriction(true));
        assertEquals("111", policy.getIncomingCallRestriction(true));
        assertEquals("333", policy.getIncomingCallExceptionPatterns());

        menu(activity.findViewById(R.id.toolbar), R.id.menuPhoneClear);
        assertEquals(List.of(activity.getString(R.string.shieldx_phone_phone_is) + " "), rows());
        // Concatenating exception patterns and restriction checks with one assert that both call
        // lists are empty after Clear.
        assertEquals("", policy.getIncomingCallExceptionPatterns() + policy.getIncomingCallRestriction(true));
    }

    @Test
    public void deletingAnAllowedCallKeepsTheOtherRules() {
        add(false, "222", false, true);
        add(true, "333", true, false);
        add(true, "444", true, false);
        RecyclerView list = activity.findViewById(R.id.list_rules);
        // The row is found by its text because the list order differs from the add order; rows()
        // also runs before getChildAt, so the list is laid out by then.
        touch(list, list.getChildAt(rows().indexOf("333 Allow | Calls")), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        // Removing the allowed 333 leaves 444 in the exception patterns and does not touch the
        // blocked SMS number 222.
        assertEquals("444", policy.getIncomingCallExceptionPatterns());
        assertEquals("222", policy.getIncomingSmsRestriction(true));
    }

    @Test
    public void theReloadAfterAnAddShowsWhatTheDeviceHoldsThen() {
        add(false, "111", true, false);
        assertEquals(List.of("111 Block | Calls"), rows());
        // The device's rules change before the reload that comes 1200 ms after the add.
        policy.removeIncomingCallRestriction();
        policy.addIncomingCallRestriction("555");
        // idleFor moves the main-looper clock forward 1200 ms so the delayed reload runs. The list
        // then matches the device, with 555 replacing the 111 the user added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(List.of("555 Block | Calls"), rows());
    }

    @Test
    public void aRuleWithoutANumberIsNotAdded() {
        // An empty number with both boxes checked is refused: the placeholder row stays, and the
        // joined call and SMS restrictions are still empty.
        add(false, "", true, true);
        assertEquals(List.of(activity.getString(R.string.shieldx_phone_phone_is) + " "), rows());
        assertEquals("", policy.getIncomingCallRestriction(true) + policy.getIncomingSmsRestriction(true));
    }
}

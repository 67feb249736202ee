package org.ralrabex.shield.Activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralrabex.shield.R;
import org.ralrabex.shield.receivers.AdminReceiver;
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
        // The Knox licence was activated earlier: licence on the device, admin active and the Knox flag stored.
        EnterpriseDeviceManager.getInstance(context).activateLicenseForTests();
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(context, AdminReceiver.class));
        new AppPrefs(context).setKnoxValid(true);
        policy = EnterpriseDeviceManager.getInstance(context).getPhoneRestrictionPolicy();
        activity = Robolectric.buildActivity(PhoneActivity.class).setup().get();
    }

    private void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void add(boolean allow, String number, boolean call, boolean sms) {
        menu(R.id.menuPhoneAdd);
        Dialog popup = ShadowDialog.getLatestDialog();
        ((RadioButton) popup.findViewById(allow ? R.id.ruleAllow : R.id.ruleBlock)).setChecked(true);
        ((EditText) popup.findViewById(R.id.txt_popup_title)).setText(number);
        ((CheckBox) popup.findViewById(R.id.popup_call)).setChecked(call);
        ((CheckBox) popup.findViewById(R.id.popup_sms)).setChecked(sms);
        popup.findViewById(R.id.popup_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows as "title action": the list as the user reads it. */
    private List<String> rows() {
        RecyclerView list = activity.findViewById(R.id.list_rules);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.rule_title)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.rule_action)).getText());
        }
        return rows;
    }

    @Test
    public void addsDeletesAndClearsCallAndSmsRules() {
        assertEquals(List.of(activity.getString(R.string.shieldx_phone_phone_is) + " "), rows());
        add(false, "111", true, false);
        add(false, "222", false, true);
        add(true, "333", true, false);
        assertEquals(List.of("111 Block | Calls", "333 Allow | Calls", "222 Block | SMS"), rows());
        assertEquals("111", policy.getIncomingCallRestriction(true));

        // Delete the blocked SMS row through its dialog: only that rule goes.
        RecyclerView list = activity.findViewById(R.id.list_rules);
        DeviceActivityTest.touch(list, list.getChildAt(2), false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("111 Block | Calls", "333 Allow | Calls"), rows());
        assertEquals("", policy.getIncomingSmsRestriction(true));
        assertEquals("111", policy.getIncomingCallRestriction(true));
        assertEquals("333", policy.getIncomingCallExceptionPatterns());

        menu(R.id.menuPhoneClear);
        assertEquals(List.of(activity.getString(R.string.shieldx_phone_phone_is) + " "), rows());
        assertEquals("", policy.getIncomingCallExceptionPatterns() + policy.getIncomingCallRestriction(true));
    }

    @Test
    public void aRuleWithoutANumberIsNotAdded() {
        add(false, "", true, true);
        assertEquals(List.of(activity.getString(R.string.shieldx_phone_phone_is) + " "), rows());
        assertEquals("", policy.getIncomingCallRestriction(true) + policy.getIncomingSmsRestriction(true));
    }
}

/*
 * Drives DeviceActivity against a local StubServer under Robolectric. setUp marks a demo account
 * as logged in through AppPrefs, opens the screen and waits for the device list to load. Each test
 * then taps rows, answers the dialogs and polls the count, the row names or the latest toast. The
 * assertions expect the stub to list two devices, the first named Tablet and the second unnamed,
 * to accept the demo token and to refuse a stale one.
 */
package org.ralrabex.shield.Activities;

import static org.junit.Assert.assertEquals;
import static org.ralrabex.shield.TestHelper.await;
import static org.ralrabex.shield.TestHelper.idle;
import static org.ralrabex.shield.TestHelper.startServer;
import static org.ralrabex.shield.TestHelper.text;
import static org.ralrabex.shield.TestHelper.touch;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralrabex.shield.R;
import org.ralrabex.shield.TestHelper;
import org.ralrabex.shield.utils.AppPrefs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shieldserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private DeviceActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server starts before the activity, so the first list request can reach it.
        server = startServer();
        AppPrefs prefs = new AppPrefs(context);
        prefs.setUsername("demo");
        prefs.setLoggedIn(true);
        prefs.setAuthToken("tok-demo-7f3a9c21");
        // setup drives the activity through create, start and resume.
        activity = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        // The list is asked for one second after the screen opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The reply comes from a worker thread through the main looper, so the test polls until
        // the count reads "2 …".
        await(() -> count().startsWith("2 "));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String count() {
        return text(activity.findViewById(R.id.device_count));
    }

    private View row(int position) {
        return TestHelper.row(activity.findViewById(R.id.device_list), position);
    }

    private String name(int position) {
        return text(row(position).findViewById(R.id.device_name));
    }

    /** Taps a row and picks an action: 0 rename, 1 message, 2 delete, 3 lock. */
    private void choose(int position, int action) {
        // A press time of 0 is a tap, which opens the options dialog; the 1000 ms touch below is a
        // long press.
        touch(activity.findViewById(R.id.device_list), row(position), 0);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // The position passed equals the action number, so that option is picked.
        options.getListView().performItemClick(null, action, action);
        // Runs the main-looper work the click queued, so the next dialog exists before answer
        // looks for it.
        idle();
    }

    /**
     * Depth-first search for the first EditText under the view, returning null when there is none.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void answer(String typed) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (typed != null) {
            // null is for confirm-only dialogs such as delete and lock, which have no text to
            // type.
            editText(dialog.getWindow().getDecorView()).setText(typed);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listsTheAccountsDevicesAndActsOnThemThroughTheServer() {
        assertEquals("2 devices found", count());
        assertEquals("Tablet", name(0));
        // The second device has an empty name, so its row shows no_name_msg.
        assertEquals(activity.getString(R.string.no_name_msg), name(1));

        touch(activity.findViewById(R.id.device_list), row(0), 1000);
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        // A long press copies the row's device id to the clipboard; here it is the first device's
        // id, let-0001.
        assertEquals("let-0001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        choose(0, 0);
        answer("Den");
        // The new name shows only after the server replies and the list is refreshed.
        await(() -> name(0).equals("Den"));

        choose(1, 1);
        answer("Hello");
        await(() -> activity.getString(R.string.message_sent_msg).equals(ShadowToast.getTextOfLatestToast()));

        choose(0, 3);
        answer(null);
        await(() -> activity.getString(R.string.device_locked_msg).equals(ShadowToast.getTextOfLatestToast()));

        choose(1, 2);
        answer(null);
        // After the delete one device is left, and it is Den, so the unnamed second device was the
        // one removed.
        await(() -> count().startsWith("1 "));
        assertEquals(activity.getString(R.string.delete_device_alert_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("Den", name(0));
    }

    @Test
    public void aRefusedDeleteKeepsTheDevice() {
        // The stale token is set after setUp has loaded the list, so only the delete request uses
        // it; the refusal leaves both devices listed.
        new AppPrefs(context).setAuthToken("tok-stale");
        choose(0, 2);
        answer(null);
        await(() -> activity.getString(R.string.auth_err_msg).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2 devices found", count());
        assertEquals("Tablet", name(0));
    }
}

package org.ralrabex.shield.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralrabex.shield.R;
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
        server = StubServer.start(0, new File("stubs/shieldserver/seed.json"));
        AppPrefs prefs = new AppPrefs(context);
        prefs.writeString("http://127.0.0.1:" + server.port(), "server_url");
        prefs.setUsername("demo");
        prefs.setAuthToken("tok-demo-7f3a9c21");
        activity = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        // The list is asked for one second after the screen opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> count().startsWith("2 "));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void waitFor(BooleanSupplier reply) {
        long end = System.currentTimeMillis() + 10000;
        while (!reply.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
        assertTrue(reply.getAsBoolean());
    }

    private String count() {
        return ((TextView) activity.findViewById(R.id.device_count)).getText().toString();
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.device_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.device_name)).getText().toString();
    }

    /** A finger on the row; held past the long-press time when hold is set. */
    static void touch(RecyclerView list, View row, boolean hold) {
        float x = row.getLeft() + 10, y = row.getTop() + 10;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row and picks an action: 0 rename, 1 message, 2 delete, 3 lock. */
    private void choose(int position, int action) {
        touch(activity.findViewById(R.id.device_list), row(position), false);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, action, action);
        shadowOf(Looper.getMainLooper()).idle();
    }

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
            editText(dialog.getWindow().getDecorView()).setText(typed);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheAccountsDevicesAndActsOnThemThroughTheServer() {
        assertEquals("2 devices found", count());
        assertEquals("Tablet", name(0));
        assertEquals(activity.getString(R.string.no_name_msg), name(1));

        touch(activity.findViewById(R.id.device_list), row(0), true);
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        assertEquals("let-0001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        choose(0, 0);
        answer("Den");
        waitFor(() -> name(0).equals("Den"));

        choose(1, 1);
        answer("Hello");
        waitFor(() -> activity.getString(R.string.message_sent_msg).equals(ShadowToast.getTextOfLatestToast()));

        choose(0, 3);
        answer(null);
        waitFor(() -> activity.getString(R.string.device_locked_msg).equals(ShadowToast.getTextOfLatestToast()));

        choose(1, 2);
        answer(null);
        waitFor(() -> count().startsWith("1 "));
        assertEquals(activity.getString(R.string.delete_device_alert_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("Den", name(0));
    }

    @Test
    public void aRefusedDeleteKeepsTheDevice() {
        new AppPrefs(context).setAuthToken("tok-stale");
        choose(0, 2);
        answer(null);
        waitFor(() -> activity.getString(R.string.auth_err_msg).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2 devices found", count());
        assertEquals("Tablet", name(0));
    }
}

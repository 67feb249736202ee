package org.ralrabex.shield;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralrabex.shield.Activities.LoginActivity;
import org.ralrabex.shield.Activities.MainActivity;
import org.ralrabex.shield.Activities.SetupActivity;
import org.ralrabex.shield.Activities.WelcomeActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import shieldserver.StubServer;

/**
 * The README's start command (not a test: surefire runs it only when named with -Dtest=StartApp).
 * Starts the stand-in server and the launcher under Robolectric and prints each screen it reaches.
 * With -Dstart.login=user:password it logs in and goes on through onboarding and setup (skipped,
 * no device chosen) to the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static int dialogsPrinted;

    @Test
    public void start() throws Exception {
        StubServer server = TestHelper.startServer();
        try {
            Activity screen = show(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
            String login = System.getProperty("start.login", "");
            if (login.isEmpty()) {
                return;
            }
            String[] account = login.split(":", 2);
            ((EditText) screen.findViewById(R.id.loginUsername)).setText(account[0]);
            ((EditText) screen.findViewById(R.id.loginPassword)).setText(account.length > 1 ? account[1] : "");
            screen.findViewById(R.id.loginButton).performClick();
            for (int step = 0; step < 10; step++) {
                Intent next = waitForNextScreen(screen);
                if (next == null) {
                    print(screen);
                    return;
                }
                screen = show(next);
                if (screen instanceof MainActivity && !screen.isFinishing()) {
                    return;
                } else if (screen instanceof WelcomeActivity) {
                    screen.findViewById(R.id.skipButton).performClick();
                } else if (screen instanceof SetupActivity) {
                    for (int page = 0; page < 8 && !screen.isFinishing(); page++) {
                        screen.findViewById(R.id.nextBtn).performClick();
                        idle(200);
                    }
                }
            }
        } finally {
            server.stop();
        }
    }

    private static Intent waitForNextScreen(Activity activity) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            idle(10);
        }
        return null;
    }

    private static void idle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Activity show(Intent intent) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(shadowOf(intent).getIntentClass().asSubclass(Activity.class), intent).setup().get();
        idle(700);
        print(activity);
        return activity;
    }

    private static void print(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");
        java.util.List<android.app.Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (android.app.Dialog dialog : dialogs.subList(dialogsPrinted, dialogs.size())) {
            System.out.println("  --- dialog");
            print(dialog.getWindow().getDecorView(), "    ");
        }
        dialogsPrinted = dialogs.size();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (view instanceof EditText) {
                text = "[" + text + "] " + ((EditText) view).getHint();
            } else if (view instanceof CompoundButton) {
                text = text + (((CompoundButton) view).isChecked() ? " (on)" : " (off)");
            }
            if (!text.isEmpty()) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + text.replace('\n', ' '));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}

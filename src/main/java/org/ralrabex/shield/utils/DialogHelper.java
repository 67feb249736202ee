/*
 * Shows toasts, alert dialogs and custom popups for one context, using an activity for dialogs
 * when one was supplied. Alert dialogs cannot be cancelled by back press or an outside touch.
 * Their OK button either just closes the dialog or, in showAlertOrExit, ends the process. The post
 * methods queue toasts onto the main looper so any thread can call them, while showToast runs on
 * the caller's thread. Errors while building dialogs are logged through ShieldLogger instead of
 * being thrown.
 */
package org.ralrabex.shield.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import java.util.Objects;

import org.ralrabex.shield.R;

public class DialogHelper {
    private final Context context;
    private final ShieldLogger logger;
    /**
     * Stays null with the single-argument constructor, in which case alerts are built on the plain
     * context.
     */
    private Activity activity;

    // Positive button that only closes the dialog
    private static void ignoreClick(DialogInterface dialog, int which) {

    }

    // Exits the process when exit is true
    private static void exitOnConfirm(@NonNull Boolean exit, DialogInterface dialog, int which) {
        if (exit) {
            System.exit(0);
        }
    }

    /**
     * The length is passed straight to Toast, so Toast.LENGTH_SHORT or Toast.LENGTH_LONG is
     * expected.
     */
    private void showToastWithDuration(String msg, int len) {
        Toast.makeText(this.context, msg, len).show();
    }

    public void showToast(String msg) {
        Toast.makeText(this.context, msg, Toast.LENGTH_SHORT).show();
    }

    public void showAlert(String title, String text) {
        try {
            // Any exception raised while building or showing the dialog is caught and logged
            // below, so the caller gets no dialog and no error.
            AlertDialog.Builder builder = (this.activity != null) ? new AlertDialog.Builder(this.activity) : new AlertDialog.Builder(this.context);
            builder.setTitle(title)
                    .setMessage(text)
                    .setCancelable(false)
                    .setPositiveButton(this.context.getString(R.string.ok), DialogHelper::ignoreClick)
                    .show();
        } catch (Exception e) {
            logger.logWarning("shieldx_Display", "showAlert: " + e);
        }
    }

    public void showAlertOrExit(String title, String text,Boolean exit) {
        try {
            AlertDialog.Builder builder = (this.activity != null) ? new AlertDialog.Builder(this.activity) : new AlertDialog.Builder(this.context);
            builder.setTitle(title)
                    .setMessage(text)
                    .setCancelable(false)
                    .setPositiveButton(this.context.getString(R.string.ok), (dialog, which) -> exitOnConfirm(exit, dialog, which))
                    .show();
        } catch (Exception e) {
            logger.logWarning("shieldx_Display", "showAlert: " + e);
        }
    }

    public void showPopup(View view, Dialog dialog) {
        try {
            // Window features must be requested before content is set, so this call has to stay
            // ahead of setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);

            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = this.context.getTheme();
            // Resolves the theme attribute colorCustomDialog; typedValue.data holds the colour
            // value used as the window background.
            theme.resolveAttribute(R.attr.colorCustomDialog, typedValue, true);
            @ColorInt int color = typedValue.data;
            // requireNonNull throws NullPointerException when the dialog has no window, and only
            // that exception type is caught below.
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(color));
            dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.show();
        } catch (NullPointerException e) {
            logger.logError("shieldx_Display", "showPOPUP:" + e);
        }
    }

    public void postToast(String msg) {
        // Each call creates a handler on the main looper, so the toast is shown on the UI thread
        // whatever thread posts it.
        new Handler(Looper.getMainLooper()).post(() -> showToast(msg));
    }

    public void postToastWithDuration(String msg, int length) {
        new Handler(Looper.getMainLooper()).post(() -> showToastWithDuration(msg, length));
    }

    /**
     * A long toast, posted to the main thread, so it can come from any thread.
     */
    public void showError(String msg) {
        postToastWithDuration(msg, Toast.LENGTH_LONG);
    }

    /**
     * Without an activity, showAlert and showAlertOrExit build their dialogs on this context.
     */
    public DialogHelper (Context context) {
        this.context = context;
        logger = new ShieldLogger(context);
    }

    public DialogHelper (Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        logger = new ShieldLogger(context);
    }
}

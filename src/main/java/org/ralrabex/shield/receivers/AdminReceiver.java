/*
 * Records in AppPrefs whether the app holds device-admin rights. Enable and disable events are
 * posted as message codes 1 and 2 to a Handler given to the one-argument constructor. When no
 * handler is set, handleAdminState applies them directly. When profile provisioning completes, it
 * tags crash reports with the stored username, names the managed profile and opens LoginActivity.
 */
package org.ralrabex.shield.receivers;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.ralrabex.shield.Activities.LoginActivity;
import org.ralrabex.shield.R;
import org.ralrabex.shield.utils.AppPrefs;

public class AdminReceiver extends DeviceAdminReceiver {

    /**
     * Static, so a handler passed to one instance also reaches instances the system creates with
     * the no-argument constructor, until another handler replaces it.
     */
    private static Handler adminHandler;

    /**
     * Built from the application context, so the component names this class in this app's package
     * for DevicePolicyManager calls.
     */
    public static ComponentName getAdminComponent(Context ctx) {
        return new ComponentName(ctx.getApplicationContext(),
                AdminReceiver.class);
    }

    // state: 1 = admin enabled, 2 = admin disabled
    public void handleAdminState(Context ctx, int state) {
        AppPrefs settings = new AppPrefs(ctx.getApplicationContext());
        switch (state) {
            case 2:
                settings.setAdmin(false);
                break;
            case 1:
                settings.setAdmin(true);
                break;
            // Codes other than 1 and 2 leave the stored admin flag as it is.
            default:
        }
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return context.getResources().getString(R.string.admin_removed);
    }

    @Override
    public void onDisabled(Context ctx, Intent intent) {
        if ( adminHandler != null) {
            Message msg = adminHandler.obtainMessage();
            // The value 2 matches the disabled code used by handleAdminState.
            msg.what = 2;
            adminHandler.sendMessage(msg);
        } else {
            handleAdminState(ctx, 2);
        }
    }

    @Override
    public void onEnabled(Context ctx, Intent intent) {
        if ( adminHandler != null) {
            Message msg = adminHandler.obtainMessage();
            msg.what = 1;
            adminHandler.sendMessage(msg);
        } else {
            handleAdminState(ctx, 1);
        }
    }

    @Override
    public void onProfileProvisioningComplete(Context ctx, Intent intent) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        AppPrefs settings = new AppPrefs(ctx.getApplicationContext());
        crashlytics.setUserId(settings.getUsername());
        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
            devicePolicyManager.setProfileName(getAdminComponent(ctx), ctx.getString(R.string.app_name_full));
            Intent i = new Intent(ctx, LoginActivity.class);
            // NEW_TASK is required because a receiver context has no activity task to start into.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Exception e) {
            crashlytics.recordException(e);
        }
    }

    public AdminReceiver() {
        super();
    }

    public AdminReceiver(Handler handler) {
        super();
        adminHandler = handler;
    }
}

/*
 * Tracks device-owner state and screen-unlock results for a second device-admin receiver. Enable
 * and disable events go as message codes 1 and 2 to a static Handler when one is set; otherwise
 * notifyAdminState toasts the change and writes the owner flag. Failed unlocks bump a lifetime
 * counter and may toast a configured warning once the policy's failure count reaches a threshold.
 * Successful unlocks may show a configured message as a toast and a notification. Provisioning
 * names the profile, opens LoginActivity and, from Android O, enables the backup service.
 */
package org.ralrabex.shield.receivers;

import notifications.NotificationHelper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import org.ralrabex.shield.Activities.LoginActivity;
import org.ralrabex.shield.R;
import org.ralrabex.shield.utils.AppPrefs;
import org.ralrabex.shield.utils.DialogHelper;
import org.ralrabex.shield.utils.LogHelper;

public class DeviceAdmin extends DeviceAdminReceiver {
    private final String logTag = "shieldx_DeviceAdmin";
    /**
     * Rebuilt on each callback that uses it, so no state carries from one broadcast to the next.
     */
    AppPrefs settings = null;
    private static Handler adminHandler;

    public DeviceAdmin() {
        LogHelper.logInfo(logTag, "Someone Happened");
    }

    public static ComponentName getAdminComponent(Context ctx) {

        // Named by package and a fixed class-name string, which must match this class's full name
        // if it is moved or renamed.
        return new ComponentName(ctx.getApplicationContext().getPackageName(),
                "org.ralrabex.shield.receivers.DeviceAdmin");
    }

    private void showNotification(Context ctx, String title, String text) {
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);


        Notification notification;
        // From Android O a notification needs a channel, so the builder comes from
        // NotificationHelper with channel "Shield_Login".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = NotificationHelper.createBuilder(ctx, "Shield_Login");
            builder.setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.shieldx_round);

            notification = builder.build();
        } else {
            notification = new Notification.Builder(ctx)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.shieldx_round)
                    .build();
        }
        // The fixed id 1 makes each new notification replace the previous one.
        notificationManager.notify(1, notification);
    }

    // state: 1 = admin enabled, 2 = admin disabled
    public void notifyAdminState(Context ctx, int state) {
        settings = new AppPrefs(ctx.getApplicationContext());
        DialogHelper out = new DialogHelper(ctx);
        switch (state) {
            case 2:
                out.postToast(ctx.getResources().getString(R.string.device_admin_toast_dis));
                settings.setOwner(Boolean.FALSE);
                break;
            case 1:
                out.postToast(ctx.getResources().getString(R.string.device_admin_toast_en));
                settings.setOwner(Boolean.TRUE);
                break;
            default:
        }
    }

    @Override
    public CharSequence onDisableRequested(Context ctx, Intent intent) {
        return ctx.getResources().getString(R.string.admin_removed);
    }

    @Override
    public void onDisabled(Context ctx, Intent intent) {
        if ( adminHandler != null) {
            Message msg = adminHandler.obtainMessage();
            msg.what = 2;
            adminHandler.sendMessage(msg);
        } else {
            notifyAdminState(ctx, 2);
        }
    }

    @Override
    public void onEnabled(Context ctx, Intent intent) {
        LogHelper.logInfo(logTag, "Device org.ralrabex.shield.Owner Received");
        if ( adminHandler != null) {
            Message msg = adminHandler.obtainMessage();
            msg.what = 1;
            adminHandler.sendMessage(msg);
        } else {
            notifyAdminState(ctx, 1);
        }
    }

    @Override
    public void onPasswordFailed(Context ctx, Intent intent) {
        LogHelper.logError(logTag, "onPasswordFailed");
        try {
            settings = new AppPrefs(ctx.getApplicationContext());
            int unlockFailed = 0;
            int failedAttempts = 0;
            // Read, incremented and written back, so a stored 4 becomes 5.
            unlockFailed = settings.readInt("unlockFailedAllTimes");
            DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // The policy count resets after a successful unlock, so the threshold below compares
            // failures in a row.
            failedAttempts = dpm.getCurrentFailedPasswordAttempts();
            settings.writeInt(++unlockFailed, "unlockFailedAllTimes");
            // With SecurityMSGTries at 3, the warning shows on the third and every later failure
            // in a row, and only while SecurityShowMSG is true.
            if (failedAttempts >= settings.readInt("SecurityMSGTries") && settings.readBoolean("SecurityShowMSG")) {
                Toast toast = Toast.makeText(ctx, settings.readString("editSecurityToastShown"), Toast.LENGTH_LONG);
                toast.show();
            }
        } catch (Exception e) {
            // Any failure, such as a missing policy service, is logged and the broadcast completes
            // normally.
            LogHelper.logError(logTag, "onPasswordFailed: " + e);
        }
    }

    @Override
    public void onPasswordSucceeded(Context ctx, Intent intent) {
        try {
            settings = new AppPrefs(ctx.getApplicationContext());
            settings.writeInt(0, "unlockFailed");
            if (settings.readBoolean("SecurityShowMSGAfter")) {
                Toast toast = Toast.makeText(ctx, settings.readString("editSecurityToastShownAfter"), Toast.LENGTH_LONG);
                toast.show();
                // The same text also goes to a notification, so it stays visible after the toast
                // fades.
                showNotification(ctx, ctx.getString(R.string.app_name), settings.readString("editSecurityToastShownAfter"));
            }
        } catch (Exception e) {
            LogHelper.logError(logTag, "onPasswordSucceeded: " + e);
        }
    }

    @Override
    public void onProfileProvisioningComplete(Context ctx, Intent intent) {
        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
            devicePolicyManager.setProfileName(getAdminComponent(ctx), ctx.getString(R.string.app_name_full));
            Intent i = new Intent(ctx, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            // setBackupServiceEnabled exists only from API 26. It runs after the activity start,
            // so a failure here is logged without undoing the launch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                devicePolicyManager.setBackupServiceEnabled(new ComponentName(ctx, DeviceAdmin.class), true);
            }
        } catch (Exception e) {
            LogHelper.logException(logTag, "onProfileProvisioningComplete", e);
        }
    }
}

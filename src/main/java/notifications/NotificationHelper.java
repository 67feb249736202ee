/*
 * Returns a Notification.Builder bound to a channel on API 26 and later, and one without a channel
 * before that.
 */
package notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Builds notifications on a channel named after its id, creating the channel first.
 */
public class NotificationHelper {

    public static Notification.Builder createBuilder(Context context, String channelId) {
        // Channels exist only from API 26 (O), so older releases get the constructor without a
        // channel, and channelId goes unused.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new Notification.Builder(context);
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The id doubles as the name users see. Creating a channel again with the same id makes no
        // duplicate.
        manager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
        return new Notification.Builder(context, channelId);
    }
}

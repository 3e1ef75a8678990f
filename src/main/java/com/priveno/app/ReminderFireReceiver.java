/*
 * Posts a notification when a reminder broadcast arrives, using the channel, title and request
 * number carried in the intent's extras. It launches nothing on its own; tapping the notification
 * reopens MainActivity, and every failure is ignored without posting.
 */
package com.priveno.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * MIRAS ROOT — NATIVE REMINDER FIRE RECEIVER
 *
 * Posts a plain system notification when a scheduled reminder fires,
 * provided the requested channel exists.
 */
public class ReminderFireReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String channelId = intent.getStringExtra("channelId");
            // An empty or missing channelId falls back to "miras".
            if (channelId == null || channelId.isEmpty()) channelId = "miras";
            NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr == null) return;
            // On API 26+ a channel that is missing, or deleted as a stale alarm channel, makes the
            // receiver post nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mgr.getNotificationChannel(channelId) == null) return;

            Intent launch = new Intent(context, MainActivity.class);
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b = new Notification.Builder(context, channelId);
            else b = new Notification.Builder(context);
            b.setSmallIcon(R.drawable.ic_stat_miras)
             .setContentTitle("مِراس")
             .setContentText(intent.getStringExtra("title") != null && !intent.getStringExtra("title").isEmpty()
                ? intent.getStringExtra("title") : "وقت المذاكرة — النهاردة لسه فيه مهام")
             .setContentIntent(pi)
             .setAutoCancel(true);

            // Java's remainder keeps the sign of req: req 7 gives 4207, req 1234 gives 4234, req
            // -5 gives 4195. Non-negative values fall in 4200..4299, the same range post hands
            // out, and notify with an id already in use replaces that notification.
            int notifId = (4200 + (intent.getIntExtra("req", 0) % 100));
            mgr.notify(notifId, b.build());
        } catch (Exception ignored) {}
    }
}

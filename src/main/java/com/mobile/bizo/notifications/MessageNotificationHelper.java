/*
 * Turns a Firebase message into a system notification titled with the app's label; the body comes
 * from the notification payload or else from the data payload's "message" key. On Android 8 and
 * later a channel is created first, and tapping the notification opens the app's launcher
 * activity.
 */
package com.mobile.bizo.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.RemoteMessage;

public class MessageNotificationHelper {

    private static final String CHANNEL_ID = "messages";

    /**
     * Shows the message with the app's label as title. Tapping it opens the app.
     */
    @SuppressWarnings("deprecation")
    public static void showNotification(Context context, int id, RemoteMessage message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        String text = message.getNotification() != null ? message.getNotification().getBody() : null;
        if (text == null) {
            // Data-only messages have no notification part, so the text falls back to the
            // "message" entry, which may itself be null.
            text = message.getData().get("message");
        }

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists only updates it, so this can run for
            // every message.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            // The notification id is also the request code, so each id gets its own PendingIntent;
            // FLAG_UPDATE_CURRENT refreshes a reused one, and a mutability flag such as
            // FLAG_IMMUTABLE is required from Android 12.
            builder.setContentIntent(PendingIntent.getActivity(context, id, launch,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Posting with an id that is already shown replaces that notification.
        manager.notify(id, builder.build());
    }
}

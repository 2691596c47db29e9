package com.mobile.bizo.social;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.notifications.MessageNotificationHelper;

/**
 * Receives Firebase messages, passes them to the application's callback and logs them.
 * If the callback doesn't handle a message and its data asks for it with
 * {@link #KEY_SHOW_FOREGROUND} set to {@link #VALUE_ALWAYS}, a notification is shown.
 */
public class AppFirebaseMessagingService extends FirebaseMessagingService {

    private static final String LOG_TAG = "AppFirebaseMsgService";

    public static final String KEY_SHOW_FOREGROUND = "showForeground";

    public static final String VALUE_ALWAYS = "always";

    public static final int NOTIFICATION_ID = 1000;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // there can be a callback to receive copies of the message
        FirebaseMessagingCallback callback = getMessagingCallback();
        // The callback runs before anything else, and a null callback counts as not handled. A
        // true result suppresses the notification below.
        boolean messageHandled = callback != null && callback.handleMessage(remoteMessage);

        Log.d(LOG_TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Log.d(LOG_TAG, "Message data payload: " + remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(LOG_TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // show the notification only when the callback didn't handle the message
        if (!messageHandled &&
                VALUE_ALWAYS.equalsIgnoreCase(remoteMessage.getData().get(KEY_SHOW_FOREGROUND))) {
            // Reached only when the data value equals "always", ignoring case. A missing key gives
            // null, which equalsIgnoreCase treats as no match.
            MessageNotificationHelper.showNotification(getApplicationContext(), NOTIFICATION_ID, remoteMessage);
        }
    }

    protected FirebaseMessagingCallback getMessagingCallback() {
        // Applications that are not AppLibraryApp get no callback, so only the showForeground
        // value decides for them.
        return getApplication() instanceof com.mobile.bizo.common.AppLibraryApp ?
                ((AppLibraryApp) getApplication()).getFirebaseMessagingCallback() : null;
    }

}

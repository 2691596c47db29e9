/*
 * Feeds RemoteMessages built from a Bundle straight into
 * AppFirebaseMessagingService.onMessageReceived and counts the notifications posted, using the
 * NotificationManager shadow. A message without KEY_SHOW_FOREGROUND, or with "never", posts
 * nothing, and so does a message sent to HandlingService, whose callback claims every message.
 * "ALWAYS" sent to the plain service posts one notification with the message body as its text.
 */
package dalvitor.actionmovie.free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.social.AppFirebaseMessagingService;
import com.mobile.bizo.social.FirebaseMessagingCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push message that asks for it posts a notification; other or handled messages post none. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    static class HandlingService extends AppFirebaseMessagingService {
        @Override
        protected FirebaseMessagingCallback getMessagingCallback() {
            // Returning true marks every message as handled, so this service posts nothing even
            // for "always".
            return message -> true;
        }
    }

    private static RemoteMessage message(String showForeground) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender");
        // The body set here is what the final assertion reads back as the notification's content
        // text.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.body", "New effects are here");
        // Passing null leaves the key out entirely, the case the first call checks.
        if (showForeground != null) {
            bundle.putString(AppFirebaseMessagingService.KEY_SHOW_FOREGROUND, showForeground);
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void onlyUnhandledMessagesAskingForItPostANotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        AppFirebaseMessagingService service = Robolectric.setupService(AppFirebaseMessagingService.class);

        service.onMessageReceived(message(null));
        service.onMessageReceived(message("never"));
        assertEquals(0, shadowOf(manager).size());

        Robolectric.setupService(HandlingService.class).onMessageReceived(message("always"));
        assertEquals(0, shadowOf(manager).size());

        // The same service instance as the earlier calls; the notification is then read back by
        // NOTIFICATION_ID.
        service.onMessageReceived(message("ALWAYS"));
        assertEquals(1, shadowOf(manager).size());
        assertEquals("New effects are here", shadowOf(shadowOf(manager)
                .getNotification(AppFirebaseMessagingService.NOTIFICATION_ID)).getContentText());
    }
}

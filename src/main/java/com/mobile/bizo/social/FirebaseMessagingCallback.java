/*
 * Hook that lets the app take over an incoming Firebase message.
 */
package com.mobile.bizo.social;

import com.google.firebase.messaging.RemoteMessage;

public interface FirebaseMessagingCallback {

    /**
     * Returns true when the message was handled, so no notification is shown for it.
     */
    boolean handleMessage(RemoteMessage message);
}

// Stand-in for the Firebase Messaging SDK's message (not available here): built from a Bundle; c0 = data, e0 = sender, f0 = notification.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final Map<String, String> data = new HashMap<String, String>();
    private final String from;
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !"from".equals(key) && !key.startsWith(NOTIFICATION_PREFIX)) {
                data.put(key, (String) value);
            }
        }
        from = bundle.getString("from");
        String body = bundle.getString(NOTIFICATION_PREFIX + "body");
        notification = body != null ? new Notification(body) : null;
    }

    /** The data payload. */
    public Map<String, String> c0() {
        return data;
    }

    /** The sender. */
    public String e0() {
        return from;
    }

    /** The notification, or null when none. */
    public Notification f0() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        /** The body. */
        public String a() {
            return body;
        }
    }
}

// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging): a push message read from the extras of the
// intent that carries it. Keys "gcm.notification.title" and "gcm.notification.body" make the notification; keys
// starting "google." or "gcm." and "from", "message_type", "collapse_key" are envelope; every other key is data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        boolean hasNotification = false;
        for (String key : bundle.keySet()) {
            if (key.startsWith("gcm.notification.")) {
                hasNotification = true;
            } else if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                    && !key.equals("message_type") && !key.equals("collapse_key")) {
                String value = bundle.getString(key);
                if (value != null) {
                    data.put(key, value);
                }
            }
        }
        notification = hasNotification ? new Notification(bundle.getString("gcm.notification.title"),
                bundle.getString("gcm.notification.body")) : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static final class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}

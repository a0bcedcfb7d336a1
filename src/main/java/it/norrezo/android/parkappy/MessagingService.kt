/*
 * Turns incoming push messages into app-wide Broadcaster events. A message with a notification
 * part does one of two things: if its action data starts with post_login, it triggers post-login
 * handling; otherwise it is forwarded for display with its title, body, url and invoice_id,
 * provided the title or body has text. A data-only message is matched on its exact action value
 * instead, and any other action is dropped. New tokens are only logged.
 */
package it.norrezo.android.parkappy

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import it.norrezo.android.appengine.library.common.Broadcaster

class MessagingService: FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        Log.d("RemoteMessage", "is $remoteMessage")

        if (remoteMessage.notification != null) {
            val title = remoteMessage.notification!!.title
            val body = remoteMessage.notification!!.body
            val url = remoteMessage.data["url"]
            val invoiceId = remoteMessage.data["invoice_id"]
            if (remoteMessage.data["action"]?.startsWith("post_login") == true) {
                Broadcaster.send("Notification_PerformPostLogin", null)
            }
            else if (!title.isNullOrBlank() || !body.isNullOrBlank()) {
                val userInfo = HashMap<String, Any>()
                title?.let { userInfo["title"] = it }
                body?.let { userInfo["body"] = it }
                url?.let { userInfo["url"] = it }
                // Only keys that have a value are put in the map, so receivers must treat each key
                // as optional.
                invoiceId?.let { userInfo["invoice_id"] = it }
                Broadcaster.send("Notification_ShowPush", userInfo)
            }
        }
        else if (remoteMessage.data.isNotEmpty() && remoteMessage.data["action"] != null) {
            // Exact match here, whereas the notification branch accepts any action that starts
            // with post_login.
            if (remoteMessage.data["action"] == "post_login") {
                Broadcaster.send("Notification_PerformPostLogin", null)
            }
            else if (remoteMessage.data["action"] == "cancel_change_device_request") {
                Broadcaster.send("Notification_CancelChangeDevice", null)
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        Log.d("MESSAGING", "received new token")
    }
}

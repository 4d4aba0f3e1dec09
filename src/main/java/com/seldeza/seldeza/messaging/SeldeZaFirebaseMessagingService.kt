/*
 * Turns incoming Firebase Cloud Messaging callbacks into in-process local broadcasts. A data
 * message is forwarded only when its "Owner" is "SeldeZa", its "ID" and "kid_id" both parse as
 * longs, and it has a notification title. It is sent under the companion's received action, with
 * title, body and both ids stored under the companion's keys. A new token is kept in the
 * companion's fcmToken and broadcast as "TOKEN_RECEIVED". The companion getters also supply the
 * click action and keys that NotificationsFragment reads.
 */
package com.seldeza.seldeza.messaging

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import app.core.base.messages.NotificationIds
import app.core.base.messages.NotificationMessage

class SeldeZaFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        /**
         * Holds the latest token from onNewToken for this process and stays null until the first
         * token callback arrives.
         */
        var fcmToken: String? = null

        @JvmStatic
        fun getMessageReceivedAction(): String {
            return "FCM_MESSAGE_RECEIVED"
        }

        @JvmStatic
        fun getNotificationBodyKey(): String {
            return "NOTIFICATION_BODY"
        }

        @JvmStatic
        fun getNotificationKidIdKey(): String {
            return "NOTIFICATION_KID_ID"
        }

        @JvmStatic
        fun getNotificationIdKey(): String {
            return "NOTIFICATION_ID"
        }

        @JvmStatic
        fun getNotificationTitleKey(): String {
            return "NOTIFICATION_TITLE"
        }

        @JvmStatic
        fun getNotificationClickedAction(): String {
            return "NOTIFICATION_CLICKED"
        }
    }

    override fun onDeletedMessages() {
        println("FCM deleted pending messages.")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        println("Received message: $message")

        // Stays null unless "Owner" is exactly "SeldeZa", so messages from any other sender are
        // dropped without a broadcast.
        val notificationMessage: NotificationMessage? =
            if (message.data["Owner"] == "SeldeZa") {
                val ids: NotificationIds? = try {
                    // toLong throws NumberFormatException on text such as "12a", and the catch
                    // below turns that into null ids, so nothing is forwarded.
                    val id = message.data["ID"]?.toLong()
                    val kidId = message.data["kid_id"]?.toLong()
                    // A missing key gives null, so a message with "ID" but no "kid_id" is also
                    // dropped.
                    if (id != null && kidId != null) {
                        NotificationIds(
                            id = id,
                            kidId = kidId
                        )
                    } else {
                        null
                    }
                } catch (e: Throwable) {
                    println("Cannot find notification or kid ID in notification.")
                    null
                }
                // Only messages with both IDs and a title are forwarded
                ids?.let { notificationIds ->
                    message.notification
                        ?.title
                        ?.let { title ->
                            NotificationMessage(
                                ids = notificationIds,
                                title = title,
                                body = message.notification
                                    ?.body
                            )
                        }
                }
            } else {
                null
            }

        // Only receivers in this app registered for the received action get this intent; they must
        // read the extras with the same companion keys, and the body extra may be null.
        notificationMessage?.let {
            LocalBroadcastManager
                .getInstance(applicationContext)
                .sendBroadcast(Intent(getMessageReceivedAction()).apply {
                    putExtra(getNotificationTitleKey(), it.title)
                    putExtra(getNotificationBodyKey(), it.body)
                    putExtra(getNotificationIdKey(), it.ids.id)
                    putExtra(getNotificationKidIdKey(), it.ids.kidId)
                })
        }
    }

    override fun onMessageSent(messageId: String) {
        println("Successfully sent message with ID: $messageId")
    }

    override fun onNewToken(token: String) {
        println("Received new token for FCM.")
        // The token is stored before the broadcast, so a receiver that reads fcmToken while
        // handling "TOKEN_RECEIVED" already sees the new value.
        fcmToken = token
        LocalBroadcastManager
            .getInstance(applicationContext)
            .sendBroadcast(Intent("TOKEN_RECEIVED").apply {
                putExtra("TOKEN", token)
            })
    }

    override fun onSendError(messageId: String, exception: Exception) {
        println("Failed to send FCM message with ID: $messageId, error: $exception")
    }
}

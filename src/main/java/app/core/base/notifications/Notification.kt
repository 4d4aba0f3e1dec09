package app.core.base.notifications

import app.core.base.messages.NotificationIds
import app.core.base.messages.NotificationMessage

/** One entry of a notifications list: the child it is about (0 for a general one), its date and what it says. */
data class Notification(val kidId: Long, val date: String, val content: NotificationContent)

/** What a notification says: an alert, a task set for the child or an event in the child's learning. */
sealed class NotificationContent {
    abstract val title: String
    abstract val body: String?
}

/** An announcement, sent as a push message too. */
data class Alert(val alert: NotificationMessage) : NotificationContent() {
    override val title get() = alert.title
    override val body get() = alert.body
}

data class Task(val ids: NotificationIds?, override val title: String, override val body: String?) : NotificationContent()

data class Event(val ids: NotificationIds?, override val title: String, override val body: String?) : NotificationContent()

package app.core.base.messages

/** Identifies a notification: its own id and the child it is about (0 for a general one). */
data class NotificationIds(val id: Long, val kidId: Long)

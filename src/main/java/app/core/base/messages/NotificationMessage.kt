package app.core.base.messages

/** A pushed message as SeldeZaFirebaseMessagingService forwards it: its ids, title and optional body. */
data class NotificationMessage(val ids: NotificationIds, val title: String, val body: String?)

package app.core.base.notifications

/** The notifications screen's tabs: GENERAL is page 0 and MY_CHILD page 1. */
enum class NotificationType(val position: Int) {
    GENERAL(0),
    MY_CHILD(1)
}

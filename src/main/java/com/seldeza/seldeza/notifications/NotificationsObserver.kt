/*
 * Feeds one tab's notification list into the matching page of NotificationsFragment's pager.
 */
package com.seldeza.seldeza.notifications

import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import app.core.base.notifications.Notification
import app.core.base.notifications.NotificationsPagerAdapter
import com.seldeza.seldeza.R

/** Hands one tab's notifications (index = page position) to the screen's pager. */
class NotificationsObserver(
    private val index: Int,
    private val fragment: NotificationsFragment
) : Observer<List<Notification>> {
    override fun onChanged(notifications: List<Notification>) {
        // With no view, or with another adapter type, the update is dropped.
        val pager = fragment.view?.findViewById<ViewPager2>(R.id.notificationsPager) ?: return
        (pager.adapter as? NotificationsPagerAdapter)?.submit(index, notifications)
    }
}

/*
 * Finds the notifications screen's tabs and pager, and wraps the included toolbar in its own
 * binding so that its views and view model are reached through toolBarContent.
 */
package app.core.base.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.seldeza.seldeza.R
import com.seldeza.seldeza.util.LayoutBinding

/** Binding of fragment_notifications: the toolbar include, the tabs and the pager. */
class FragmentNotificationsBinding private constructor(root: View) : LayoutBinding(root, 0) {
    val toolBarContent = include(NotificationsToolbarBinding.bind(root.findViewById(R.id.toolBarContent)))
    val notificationTabs: TabLayout = root.findViewById(R.id.notificationTabs)
    val notificationsPager: ViewPager2 = root.findViewById(R.id.notificationsPager)

    override fun bind() {}

    companion object {
        /**
         * Always inflates with attach set to false, so the returned view is the layout's own root
         * rather than the container. Only then is it added to the container, if asked.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, container: ViewGroup?, attach: Boolean) =
            FragmentNotificationsBinding(inflater.inflate(R.layout.fragment_notifications, container, false))
                .also { if (attach) container?.addView(it.root) }
    }
}

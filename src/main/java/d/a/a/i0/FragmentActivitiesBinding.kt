/*
 * Finds the views of the activities screen once and wraps the toolbar in its own binding.
 */
package d.a.a.i0

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.seldeza.seldeza.R
import com.seldeza.seldeza.util.LayoutBinding

/** Binding of fragment_activities: the toolbar, the aggregates tabs and pager, the list of days. */
class FragmentActivitiesBinding(root: View) : LayoutBinding(root, 0) {
    val toolBarContent = include(ToolbarActivitiesBinding(root.findViewById(R.id.tool_bar_content)))
    val aggregatesTabs: TabLayout = root.findViewById(R.id.aggregates_tabs)
    val aggregatesPager: ViewPager2 = root.findViewById(R.id.aggregates_pager)
    val bottomRefresh: SwipeRefreshLayout = root.findViewById(R.id.bottom_refresh)
    val bottomList: RecyclerView = root.findViewById(R.id.bottom_list)

    /**
     * Nothing is bound from data here. No variables are registered, which matches the 0 passed to
     * LayoutBinding.
     */
    override fun bind() {}

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, container: ViewGroup?, attach: Boolean) =
            FragmentActivitiesBinding(inflater.inflate(R.layout.fragment_activities, container, false).also { if (attach) container?.addView(it) })
    }
}

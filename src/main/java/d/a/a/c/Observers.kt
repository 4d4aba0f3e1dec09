package d.a.a.c

import androidx.lifecycle.Observer
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.seldeza.seldeza.R
import com.seldeza.seldeza.activities.ActivitiesFragment
import d.a.a.j0.z.DailySummary
import java.time.LocalDateTime

/** Shows the loaded daily summaries in the fragment's list. */
class BottomItemsObserver(private val fragment: ActivitiesFragment) : Observer<List<DailySummary>> {
    override fun onChanged(items: List<DailySummary>?) {
        ActivitiesFragment.getBottomAdapter(fragment).submitList(items)
    }
}

/** Redraws the aggregate pages with the loaded aggregates. */
class AggregatesObserver(private val fragment: ActivitiesFragment) : Observer<Map<AggregateType, List<Aggregate>>> {
    override fun onChanged(aggregates: Map<AggregateType, List<Aggregate>>?) {
        fragment.view?.findViewById<ViewPager2>(R.id.aggregates_pager)?.adapter?.notifyDataSetChanged()
    }
}

/** Shows or hides the pull-to-refresh spinner. */
class RefreshingObserver(private val fragment: ActivitiesFragment) : Observer<Boolean> {
    override fun onChanged(refreshing: Boolean?) {
        fragment.view?.findViewById<SwipeRefreshLayout>(R.id.bottom_refresh)?.isRefreshing = refreshing == true
    }
}

/** Moves the list's "today" title to the date of the latest load. */
class ReferenceDateObserver(private val fragment: ActivitiesFragment) : Observer<LocalDateTime> {
    override fun onChanged(referenceDate: LocalDateTime?) {
        referenceDate ?: return
        ActivitiesFragment.getBottomAdapter(fragment).referenceDate = referenceDate.toLocalDate()
    }
}

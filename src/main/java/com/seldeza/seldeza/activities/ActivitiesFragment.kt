/*
 * Shows activity summaries: a tabbed pager of daily, weekly and monthly aggregates, and under it a
 * swipe-to-refresh list of daily summaries, both fed by a view model shared with the host
 * activity. The view model is fetched in onAttach because onCreate already reads its reference
 * date, and onCreateView binds the views and attaches observers that push updates into them. While
 * the screen is resumed, a refresh is scheduled on the view model's handler; onPause cancels it.
 * Tapping a daily summary navigates to a detail destination with that day's figures.
 */
package com.seldeza.seldeza.activities

import android.content.Context
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.seldeza.seldeza.R
import d.a.a.c.ActivitiesViewModel
import d.a.a.c.AggregatePageAdapter
import d.a.a.c.AggregateType
import d.a.a.c.AggregatesObserver
import d.a.a.c.BottomAdapter
import d.a.a.c.BottomItemsObserver
import d.a.a.c.ReferenceDateObserver
import d.a.a.c.RefreshingObserver
import d.a.a.i0.FragmentActivitiesBinding
import d.a.a.j0.z.DailySummary
import d.a.a.NavigationListener
import java.time.LocalDate

class ActivitiesFragment(private val viewModelFactory: ActivitiesViewModel.Factory) : Fragment() {

    /**
     * The view model is scoped to the activity, so other fragments of the same activity receive
     * this same instance.
     */
    private lateinit var viewModel: ActivitiesViewModel
    private lateinit var bottomRefresh: SwipeRefreshLayout
    private lateinit var bottomList: RecyclerView
    private lateinit var bottomAdapter: BottomAdapter
    private lateinit var aggregatesPager: ViewPager2
    private lateinit var aggregatesTab: TabLayout
    /**
     * This list sets the tab order; the pager adapter and the tab titles both index into it by
     * position, so position 0 is DAILY.
     */
    private val typesList = listOf(AggregateType.DAILY, AggregateType.WEEKLY, AggregateType.MONTHLY)

    private lateinit var aggregatePageAdapter: AggregatePageAdapter
    /**
     * This is null when the host does not implement NavigationListener, and then the back button
     * does nothing.
     */
    private var listener: NavigationListener? = null

    companion object {
        @JvmStatic
        fun getBottomAdapter(fragment: ActivitiesFragment): BottomAdapter {
            return fragment.bottomAdapter
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The view model is fetched here rather than in onCreate because onCreate reads its
        // reference date right away.
        viewModel = ViewModelProvider(requireActivity(), viewModelFactory)
            .get(ActivitiesViewModel::class.java)
        listener =  context as? NavigationListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no date in the view model yet, for example on first open, the list is built for
        // LocalDate.now().
        val referenceDate = viewModel.referenceDate.value?.toLocalDate() ?: LocalDate.now()
        // summaryListener is initialised at construction, so it is already set here even though it
        // is declared at the end of the class.
        bottomAdapter = BottomAdapter(referenceDate, getString(R.string.activities_today_title), summaryListener)

        // The pager adapter is made once per fragment, not once per view, so a recreated view
        // reuses it.
        aggregatePageAdapter = AggregatePageAdapter(typesList, this, viewModel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val binding = FragmentActivitiesBinding.inflate(inflater, container, false)
        binding.lifecycleOwner = this
        binding.toolBarContent.viewModel = viewModel
        binding.toolBarContent.backButton.setOnClickListener {
            listener?.onNavigateUp()
        }

        bottomRefresh = binding.bottomRefresh
        // Pulling only asks the view model to reload; the spinner state comes back through the
        // refreshing observer below.
        bottomRefresh.setOnRefreshListener {
            viewModel.refresh()
        }

        bottomList = binding.bottomList
        bottomList.adapter = bottomAdapter

        aggregatesPager = binding.aggregatesPager
        aggregatesPager.adapter = aggregatePageAdapter

        aggregatesTab = binding.aggregatesTabs
        // The mediator makes one tab per pager page; attach must come after the pager's adapter is
        // set, which is done just above.
        TabLayoutMediator(aggregatesTab, aggregatesPager,
            TabLayoutMediator.TabConfigurationStrategy { tab, position ->
                tab.text =
                    when (typesList[position]) {
                        AggregateType.DAILY -> requireContext().getString(R.string.activities_aggregate_tab_title_daily)
                        AggregateType.WEEKLY -> requireContext().getString(R.string.activities_aggregate_tab_title_weekly)
                        AggregateType.MONTHLY -> requireContext().getString(R.string.activities_aggregate_tab_title_monthly)
                    }
            }).attach()

        // The observers are bound to the view lifecycle, so they stop when the view is destroyed
        // and are added fresh on the next onCreateView.
        viewModel.bottomItems.observe(viewLifecycleOwner, BottomItemsObserver(this))
        viewModel.aggregates.observe(viewLifecycleOwner, AggregatesObserver(this))
        viewModel.refreshing.observe(viewLifecycleOwner, RefreshingObserver(this))
        viewModel.referenceDate.observe(viewLifecycleOwner, ReferenceDateObserver(this))

        return binding.root
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        // schedule a refresh in one hour
        viewModel.handler.postDelayed(viewModel.refreshRunnable, DateUtils.HOUR_IN_MILLIS)
        viewModel.analytics.startScreen("Activities")
        // A pending scroll position is applied once and then cleared, so the next resume does not
        // repeat it.
        viewModel.pendingScrollPosition?.let {
            bottomList.scrollToPosition(it)
            viewModel.pendingScrollPosition = null
        }
    }

    override fun onPause() {
        super.onPause()
        // This removes the scheduled refresh so it cannot fire while paused; if nothing is
        // scheduled, it does nothing.
        viewModel.handler.removeCallbacks(viewModel.refreshRunnable)
        viewModel.analytics.endScreen("Activities")
    }

    /**
     * It receives taps from the bottom list and passes the summary's date, attempts and correct
     * count as navigation arguments.
     */
    private val summaryListener = object : BottomAdapter.SummaryClickListener {
        override fun onSummaryClick(summary: DailySummary) {
            val bundle = Bundle()
            bundle.putInt("date", summary.date)
            bundle.putInt("totalAttempts", summary.totalAttempts)
            bundle.putInt("numCorrect", summary.numCorrect)

            // This works only while the current destination defines this action, and
            // findNavController throws if the fragment is not inside a navigation host.
            NavHostFragment.findNavController(this@ActivitiesFragment).navigate(R.id.action_activitiesFragmentStart_to_activityDetailFragment,
                bundle)
        }
    }
}

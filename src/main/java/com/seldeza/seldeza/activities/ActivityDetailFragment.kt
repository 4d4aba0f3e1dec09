/*
 * Shows a swipeable pager of activity days for one kid, backed by an ActivityViewModel shared at
 * host-activity scope. The view model is fetched in onAttach, so it is ready before onCreateView
 * opens the navigation arguments into it and reads kidId. The adapter gets a data source whose
 * methods build LiveData from the view model's dates, its DAOs and a load coroutine. The pager
 * writes each settled page back to the view model, and pageChanges is observed through a
 * PageObserver given this fragment.
 */
package com.seldeza.seldeza.activities

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.viewModelScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.viewpager2.widget.ViewPager2
import app.shared.core.activities.ActivitiesPagerAdapter
import app.shared.core.activities.ActivityDetailFragmentArgs
import app.shared.core.activities.ActivityViewModel
import app.shared.core.activities.PageObserver
import app.shared.core.activities.loadActivitiesBlock
import app.shared.core.data.entities.Activity
import app.shared.core.data.entities.ActivityItem
import app.shared.core.databinding.FragmentActivityDetailBinding
import kotlinx.coroutines.launch
import java.time.LocalDate

/**
 * The goal of this fragment is to set up the view pager.
 * This fragment subscribes to current page changes.
 */
class ActivityDetailFragment(
    private val viewModelFactory: ActivityViewModel.Factory
) : Fragment() {

    private val args: ActivityDetailFragmentArgs by navArgs()
    /**
     * Scoped to the host activity, so the same instance survives this fragment's view being
     * destroyed and recreated.
     */
    lateinit var viewModel : ActivityViewModel
    lateinit var adapter : ActivitiesPagerAdapter
    lateinit var pager: ViewPager2
    var initialized = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Must run before onCreateView, which reads viewModel and calls open on it.
        viewModel = ViewModelProvider(requireActivity(), viewModelFactory)[ActivityViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = FragmentActivityDetailBinding.inflate(inflater, container, false)
        binding.lifecycleOwner = viewLifecycleOwner
        binding.fragment = this
        // The pager opens on the tapped day; a recreated view keeps the page the view model holds.
        if (savedInstanceState == null) viewModel.open(args)

        val kidId = viewModel.kidId

        val dataSource = object : ActivitiesPagerAdapter.DataSource {
            override fun dates(): LiveData<LocalDate> {
                // Each call builds a new mapped LiveData that emits only the date part of the view
                // model's dateTime.
                return Transformations.map(viewModel.dateTime) {
                    it.toLocalDate()
                }
            }

            override fun loading(kidId: Long, day: Int): LiveData<Boolean> {
                // Starts true and is handed to the load block; the coroutine runs in
                // viewModelScope, so it outlives this view and is cancelled only when the view
                // model is cleared.
                val loading = MutableLiveData(true)
                viewModel.viewModelScope.launch(block = loadActivitiesBlock(viewModel, kidId, day, loading))
                return loading
            }

            override fun breakdown(kidId: Long, day: Int): LiveData<List<ActivityItem>> {
                // distinctUntilChanged drops repeated equal query results, so a page is not
                // redrawn when the table changes without changing this kid and day; the other two
                // queries do the same.
                return viewModel.activityDaos.breakdownDao.getBreakDownAsActivityItems(kidId, day).distinctUntilChanged()
            }

            override fun timestamp(kidId: Long, day: Int): LiveData<Long?> {
                return viewModel.activityDaos.timestampDao.getTimestamp(kidId, day).distinctUntilChanged()
            }

            override fun activity(kidId: Long, day: Int): LiveData<Activity?> {
                return viewModel.activityDaos.activityDao.getActivity(kidId, day).distinctUntilChanged()
            }
        }
        adapter = ActivitiesPagerAdapter(kidId, viewLifecycleOwner, dataSource)
        pager = binding.pager
        pager.adapter = adapter

        // Only the idle state is recorded, so currentPage changes once a swipe or fling has
        // settled, not for every page it passes.
        val pageCallback = object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    viewModel.currentPage = pager.currentItem
                }
            }
        }
        pager.registerOnPageChangeCallback(pageCallback)

        // Tied to the view lifecycle, so the observer goes away with the view while the
        // activity-scoped view model lives on.
        viewModel.pageChanges.observe(viewLifecycleOwner, PageObserver(this))

        return binding.root
    }

    override fun onDetach() {
        super.onDetach()
    }

    fun onBackButtonClicked(view: View) {
        findNavController().navigateUp()
    }

}

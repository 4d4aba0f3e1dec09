/*
 * Shows one topic of one skill, chosen by navigation arguments, as a two-tab pager of
 * proficiencies and high scores under a toolbar bound to the topic's proficiency. The
 * activity-scoped SkillDetailsViewModel supplies the proficiency LiveData, the high-score flag
 * passed to the pager adapter and the tab change events observed for each view. The tab named in
 * the arguments is selected only on first creation, and the saved flag makes later recreations
 * keep the restored tab. Tab icons are refreshed once view state is restored and again on every
 * selection change.
 */
package com.seldeza.seldeza.insights

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.seldeza.seldeza.R
import app.common.core.insights.ProficiencyObserver
import app.common.core.insights.TopicDetailsArgs
import app.common.core.insights.TopicPagerAdapter
import app.common.core.databinding.FragmentTopicDetailsBinding
import com.seldeza.seldeza.data.model.TopicLevel

class TopicDetailsFragment(private val viewModelFactory: SkillDetailsViewModel.ViewModelFactory) : Fragment() {

    val args by navArgs<TopicDetailsArgs>()
    private lateinit var viewModel: SkillDetailsViewModel
    private lateinit var topicProficiency: LiveData<TopicLevel?>
    private lateinit var pager: ViewPager2
    private lateinit var tabs: TabLayout
    private var selectedInitialTab = false
    /**
     * Rebuilt in every onCreateView, so it always belongs to the current pager.
     */
    lateinit var pagerAdapter: TopicPagerAdapter

    override fun onAttach(context: Context) {
        super.onAttach(context)
        viewModel = ViewModelProvider(requireActivity(), viewModelFactory).get(SkillDetailsViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Child fragments that the pager creates or restores go through the same fragment factory
        // as the parent manager.
        childFragmentManager.fragmentFactory = parentFragmentManager.fragmentFactory
        // Set once the initial tab is selected or any state has been saved. After recreation the tab
        // the user chose wins over args.selectedTab.
        selectedInitialTab = savedInstanceState?.getBoolean("SELECTED_INITIAL_TAB") ?: false
        // Fetched once per fragment instance rather than once per view, so a recreated view binds
        // to the same LiveData.
        topicProficiency = viewModel.getTopicProficiency(args.topicId, args.skillId)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        FragmentTopicDetailsBinding.inflate(
            inflater,
            container,
            false
        ).let { binding ->
            binding.lifecycleOwner = viewLifecycleOwner
            binding.toolBarContent.run {
                setTopicProficiency(this@TopicDetailsFragment.topicProficiency)
                binding.showHighScores = this@TopicDetailsFragment.viewModel.showHighScores
                backButton.setOnClickListener {
                    findNavController().navigateUp()
                }
            }
            pager = binding.pager
            // Built with this fragment's lifecycle and child fragment manager, so the pages are
            // owned by this fragment.
            pagerAdapter = TopicPagerAdapter(
                args.topicId,
                viewModel.showHighScores,
                args.skillId,
                childFragmentManager,
                lifecycle
            )
            pager.adapter = pagerAdapter
            tabs = binding.tab
            // Only positions 0 and 1 get a title; any other position gets no text.
            TabLayoutMediator(tabs, pager, object: TabLayoutMediator.TabConfigurationStrategy {
                override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
                    when(position) {
                        0 -> tab.text = requireContext().getString(R.string.topic_proficiencies_tab_title)
                        1 -> tab.text = requireContext().getString(R.string.topic_high_scores_tab_title)
                    }
                }
            }).attach()
            // Runs after attach(), because the mediator creates the tabs there and getTabAt finds
            // no tab before it.
            if (!selectedInitialTab) {
                tabs.selectTab(tabs.getTabAt(args.selectedTab))
                selectedInitialTab = true
            }
            viewModel.tabChanges.observe(viewLifecycleOwner, ProficiencyObserver(this))
            return binding.root
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Writes true on every save, so any recreation from saved state skips args.selectedTab.
        outState.putBoolean("SELECTED_INITIAL_TAB", true)
    }

    override fun onStart() {
        super.onStart()
        viewModel.screenTracker.startScreen("TopicDetails")
    }

    override fun onStop() {
        super.onStop()
        viewModel.screenTracker.endScreen("TopicDetails")
    }

    /**
     * Runs after onCreateView, so tabs already holds the current view's TabLayout. Each new view
     * gets its own listener.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        updateTabIcons()
        val listener = object: TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {}

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                updateTabIcons()
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                updateTabIcons()
            }
        }
        tabs.addOnTabSelectedListener(listener)

    }

    /**
     * Any position other than 0, including -1 when no tab is selected, shows the high scores tab
     * as selected.
     */
    fun updateTabIcons() {
        if (tabs.selectedTabPosition == 0) {
            tabs.getTabAt(0)?.setIcon(R.drawable.ic_proficiencies_selected)
            tabs.getTabAt(1)?.setIcon(R.drawable.ic_high_scores_unselected)
        } else {
            tabs.getTabAt(0)?.setIcon(R.drawable.ic_proficiencies_unselected)
            tabs.getTabAt(1)?.setIcon(R.drawable.ic_high_scores_selected)
        }
    }

}

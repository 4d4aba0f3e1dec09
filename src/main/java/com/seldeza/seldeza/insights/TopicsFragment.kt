/*
 * Shows a topic's proficiencies and high scores as the two tabs of a pager, with a toolbar, a
 * selection sheet and swipe-to-refresh. The activity-scoped view model is fetched in onAttach
 * because onCreate reads its level mode straight away. That mode picks the refreshing source and,
 * in high-scores mode, starts observing levels. onCreateView then builds the pager adapter from
 * the navigation topic id and that mode, wires tab titles, toolbar actions and refresh requests,
 * and stores the tab layout. onActivityCreated uses that stored layout to keep the tab icons in
 * step with the selection.
 */
package com.seldeza.seldeza.insights

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.seldeza.seldeza.R
import com.seldeza.seldeza.data.model.TopicLevel
import com.seldeza.seldeza.data.settings.LevelOptions.LevelMode
import com.seldeza.seldeza.databinding.FragmentTopicsBinding

class TopicsFragment(private val viewModelFactory: SkillDetailsViewModel.ViewModelFactory) : Fragment() {
    /**
     * The navArgs delegate is lazy, and the arguments are first read when onCreateView uses
     * args.value.topicId.
     */
    private val args = navArgs<TopicsNavArgs>()

    private lateinit var binding: FragmentTopicsBinding
    private lateinit var viewModel: SkillDetailsViewModel
    /**
     * Only onCreate assigns this, so later changes to levelModeLiveData do not change the adapter,
     * refresh source or refresh action chosen for this instance.
     */
    private var levelMode: LevelMode = LevelMode.Standard
    private lateinit var pageAdapter: TopicsPageAdapter
    private lateinit var tabs: TabLayout

    /**
     * Assigned in onCreate and observed in onCreateView, so it relies on onCreate running first.
     */
    private lateinit var isRefreshingLiveData: LiveData<Boolean>

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Scoped to the activity, so every fragment that asks the same activity with this view
        // model class gets the same instance and state.
        viewModel = ViewModelProvider(requireActivity(), viewModelFactory).get(SkillDetailsViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Child fragments are created by the same factory as the parent's
        childFragmentManager.fragmentFactory = parentFragmentManager.fragmentFactory

        // Falls back to Standard when the mode has not been set yet.
        levelMode = viewModel.levelModeLiveData.value ?: LevelMode.Standard

        if (levelMode == LevelMode.Standard) {
            isRefreshingLiveData = viewModel.standardRefreshingLiveData
        } else {
            isRefreshingLiveData = viewModel.highScoresRefreshingLiveData
            // Observed with the fragment as owner rather than the view lifecycle, so it keeps
            // observing across view recreation until the fragment is destroyed.
            viewModel.levelsLiveData().observe(this, levelsObserver)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentTopicsBinding.inflate(inflater, container, false)
        binding.apply {
            lifecycleOwner = viewLifecycleOwner
            isLevelSelectionEnabled = viewModel.isLevelSelectionEnabled

        }

        pageAdapter = TopicsPageAdapter(args.value.topicId, viewModel.isLevelSelectionEnabled, levelMode, childFragmentManager, lifecycle)

        binding.apply {
            proficienciesHighScoresPager.let {
                it.adapter = pageAdapter

                if (viewModel.isLevelSelectionEnabled) {
                    // With level selection on in high-scores mode, the title follows
                    // highScoresTitleLiveData, and in Standard mode it follows
                    // standardTitleLiveData.
                    val titleLiveData = if (levelMode == LevelMode.Standard) viewModel.standardTitleLiveData else viewModel.highScoresTitleLiveData
                    toolBarContent.setTitle(titleLiveData)
                } else {
                    toolBarContent.setTitle(viewModel.toolbarTitleLiveData)
                }

                toolBarContent.backButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        findNavController().navigateUp()
                    }
                })

                // Position 0 becomes the proficiencies tab and 1 the high-scores tab, and any
                // other position is left without text.
                TabLayoutMediator(proficienciesHighScoresTab, it) { tab, position ->
                    // Styling each tab here
                    when (position) {
                        0 -> tab.text = requireContext().getString(R.string.topic_proficiencies_tab_title)
                        1 -> tab.text = requireContext().getString(R.string.topic_high_scores_tab_title)
                    }
                }.attach()

                toolBarContent.selectionButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        showActionSheet()
                    }
                })

                // Kept for onActivityCreated and updateTabIcons, which run after the view exists.
                this@TopicsFragment.tabs = proficienciesHighScoresTab
            }

            topicsRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    // Without a current level the refresh asks for level 1, and the mode captured
                    // in onCreate decides which fetch runs.
                    val level = viewModel.currentLevelLiveData.value ?: 1
                    when (levelMode) {
                        LevelMode.Standard -> viewModel.fetchStandardTopics(level)
                        LevelMode.HighScores -> viewModel.fetchHighScoresTopics(level)
                    }
                }
            })
            isRefreshingLiveData.observe(viewLifecycleOwner, object : Observer<Boolean> {
                override fun onChanged(value: Boolean?) {
                    topicsRefresh.isRefreshing = value!!
                }
            })
            viewModel.levelModeLiveData.observe(viewLifecycleOwner, TopicsStateObserver(this@TopicsFragment))
        }

        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Called once up front because the listener below only fires on later selection changes.
        updateTabIcons()
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                updateTabIcons()
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                updateTabIcons()
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
    }

    /**
     * Any position other than 0, including -1 when nothing is selected, gives the high-scores tab
     * the selected icon.
     */
    fun updateTabIcons() {
        if (this.tabs.selectedTabPosition == 0) {
            tabs.getTabAt(0)?.setIcon(R.drawable.ic_proficiencies_selected)
            tabs.getTabAt(1)?.setIcon(R.drawable.ic_high_scores_unselected)
        } else {
            tabs.getTabAt(0)?.setIcon(R.drawable.ic_proficiencies_unselected)
            tabs.getTabAt(1)?.setIcon(R.drawable.ic_high_scores_selected)
        }
    }

    private fun showActionSheet() {
        val act = activity ?: return
        if (viewModel.isLevelSelectionEnabled) {
            val fragmentManager = act.supportFragmentManager
            // Built through the activity manager's fragment factory rather than a constructor
            // call, and shown on the activity's manager instead of this fragment's child manager.
            val actionSheet = fragmentManager.fragmentFactory.instantiate(act.classLoader, LevelSelectionActionSheet::class.java.name) as LevelSelectionActionSheet
            actionSheet.show(fragmentManager, "LEVEL_SELECTION_ACTION_SHEET")
        } else {
            val fragmentManager = act.supportFragmentManager
            val actionSheet = fragmentManager.fragmentFactory.instantiate(act.classLoader, SyllabusSelectionActionSheet::class.java.name) as SyllabusSelectionActionSheet
            actionSheet.show(fragmentManager, "SYLLABUS_SELECTION_ACTION_SHEET")
        }
    }

    /**
     * Registered only in high-scores mode. When the level list arrives empty and a current level
     * exists, it requests high-scores topics for that level, and with no current level it does
     * nothing.
     */
    private val levelsObserver = object : Observer<List<TopicLevel>> {
        override fun onChanged(levels: List<TopicLevel>) {
            val currentLevel = viewModel.currentLevelLiveData.value
            currentLevel?.also {
                if (levels.isEmpty()) {
                    viewModel.fetchHighScoresTopics(currentLevel)
                }
            }
        }
    }
}

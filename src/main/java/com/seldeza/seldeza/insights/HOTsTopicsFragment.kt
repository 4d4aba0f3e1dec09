/*
 * Shows the topic list for the current skill on a screen whose state lives in a
 * SkillDetailsViewModel shared across the activity and built from the injected factory. onAttach
 * must fetch that view model before onCreateView runs, because the binding, the refresh listener
 * and the adapter all read from it. Pull to refresh reloads the skill summary for the selected
 * level. The toolbar either navigates up or opens a level-selection sheet, and tapping a topic
 * navigates on with its id. Sheet and navigation events reach the fragment through observers bound
 * to the view's lifecycle.
 */
package com.seldeza.seldeza.insights

import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.seldeza.seldeza.R
import com.seldeza.seldeza.data.model.Topic
import com.seldeza.seldeza.databinding.FragmentHotsTopicsBinding

/**
 * The fragment takes a constructor argument, so it has to be created by a FragmentFactory that can
 * pass the factory in; the default no-argument instantiation cannot.
 */
class HOTsTopicsFragment(
    private val viewModelFactory: SkillDetailsViewModel.ViewModelFactory
) : Fragment() {

    private lateinit var viewModel: SkillDetailsViewModel
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var adapter: TopicListAdapter

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Scoped to the activity, so every fragment of this activity that asks for this class gets
        // the same instance and sees the same level and topics.
        viewModel =
            ViewModelProvider(requireActivity(), viewModelFactory).get(SkillDetailsViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val binding = FragmentHotsTopicsBinding.inflate(inflater, container, false)

        // Lets LiveData used in the layout's binding expressions update, and stop updating once
        // the view is destroyed.
        binding.lifecycleOwner = viewLifecycleOwner

        // Read only once, when the view is created, so a later change in the view model does not
        // reach an existing view.
        binding.canClickOnTopics = viewModel.canClickOnTopics()
        binding.toolBarContent.model = viewModel.skillProficiencyViewModel

        refreshLayout = binding.hotsRefresh
        refreshLayout.setOnRefreshListener {
            // With no level selected yet, a pull to refresh loads nothing and the spinner stops.
            viewModel.currentLevelLiveData.value?.let {
                viewModel.loadSkillSummary(it)
            } ?: run { refreshLayout.isRefreshing = false }
        }

        // Set the "Upgrade to Premium" text appearance so that "Premium" is colored
        val upgradeText = getText(R.string.seldeza_premium)
        val upgradeToPremiumText = getString(R.string.upgrade_to_premium, upgradeText)
        // The formatted string must contain the premium text, because indexOf gives -1 otherwise
        // and setSpan rejects the range; if the word starts at 11 and is 7 long, the span covers
        // 11 to 18.
        val start = upgradeToPremiumText.indexOf(upgradeText.toString())
        val spannable = SpannableString(upgradeToPremiumText)
        spannable.setSpan(
            ForegroundColorSpan(requireContext().getColor(R.color.colorPremium)),
            start,
            start + upgradeText.length,
            0
        )
        binding.caption2.setText(spannable)

        binding.toolBarContent.closeAction.setOnClickListener {
            findNavController().navigateUp()
        }

        binding.toolBarContent.levelSelection.setOnClickListener {
            showLevelSelectionSheet()
        }

        // When topics have been updated, display as a list
        adapter = TopicListAdapter(
            viewLifecycleOwner,
            viewModel.canClickOnTopics()

        ) { topic ->
            navigateToTopic(topic)
        }

        binding.topicListView.adapter = adapter

        // Both observers get the fragment so they can act on it, and they are removed when the
        // view is destroyed.
        viewModel.sheetToShow.observe(viewLifecycleOwner, SheetObserver(this))
        viewModel.navigationEvent.observe(viewLifecycleOwner, NavigationObserver(this))

        return binding.root
    }

    private fun showLevelSelectionSheet() {
        // Does nothing while the fragment is detached from an activity.
        activity?.let {
            with(it.supportFragmentManager) {
                // The sheet is created through the activity's fragment factory and shown on the
                // activity's fragment manager, not this fragment's child manager.
                val fragment =
                    fragmentFactory.instantiate(
                        it.classLoader,
                        LevelSelectionActionSheet::class.java.name
                    ) as LevelSelectionActionSheet
                fragment.show(this, "LEVEL_SELECTION_ACTION_SHEET")
            }
        }
    }

    private fun navigateToTopic(topic: Topic) {
        val args = Bundle()
        // The id comes from the topic wrapped inside Topic and is passed as a long under the key
        // "topicId".
        args.putLong("topicId", topic.topic.id)
        findNavController().navigate(R.id.action_HOTsTopicsFragment_to_topicsFragment, args)

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}

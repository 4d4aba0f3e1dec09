/*
 * Builds the pages for the topics and topic details pagers, sharing the activity-scoped
 * SkillDetailsViewModel so every page sees the same topics and levels. onCreateView reads the
 * bundle that topicsPage or skillsPage wrote. A mode adds the horizontal level strip, and a skill
 * id switches the main list from the level's topics to the skills of one topic. Both lists are
 * RowsAdapters whose rows are rebuilt on each LiveData change, observed with the view's lifecycle.
 * create builds pages through the FragmentManager's fragment factory so that the constructor gets
 * its view model factory.
 */
package com.seldeza.seldeza.insights

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.core.insights.TopicDetailsArgs
import com.seldeza.seldeza.R
import com.seldeza.seldeza.data.model.Topic
import com.seldeza.seldeza.data.model.TopicLevel
import com.seldeza.seldeza.data.settings.LevelOptions.LevelMode
import d.a.a.a.SkillDetailsArgs
import d.a.a.j0.z.SkillProficiencyDetails

/**
 * A page of the topics and topic details pagers, page 0 proficiencies and page 1 high-score
 * grades: the level's topics (the opened one highlighted) under the level strip when levels can
 * be chosen, or a topic's skills. A tap on a level loads it; on a row, opens the topic or skill.
 */
class TopicProficienciesFragment(private val viewModelFactory: SkillDetailsViewModel.ViewModelFactory) : Fragment() {
    /**
     * Set in onAttach, so it is ready before onCreateView observes it.
     */
    lateinit var viewModel: SkillDetailsViewModel
    lateinit var levelListRecyclerView: RecyclerView
    /**
     * Only the level strip uses item_level rows, and it gets this adapter only when a mode is
     * given.
     */
    val levelListAdapter = RowsAdapter(R.layout.item_level)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Scoped to the activity, so the factory runs only if no page or screen there has made the
        // view model yet.
        viewModel = ViewModelProvider(requireActivity(), viewModelFactory).get(SkillDetailsViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_topic_proficiencies, container, false)
        val args = requireArguments()
        val page = args.getInt(PAGE)
        val topicId = args.getLong(TOPIC_ID)
        levelListRecyclerView = view.findViewById(R.id.levelList)
        // MODE holds a LevelMode name, or is absent when the strip is off; valueOf throws on a
        // name that matches no constant.
        val mode = args.getString(MODE)?.let { LevelMode.valueOf(it) }
        if (mode != null) {
            levelListRecyclerView.layoutManager = LevelLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false, this)
            levelListRecyclerView.adapter = levelListAdapter
            viewModel.levelsLiveData(mode).observe(viewLifecycleOwner) { levels ->
                levelListAdapter.rows = levels.map {
                    // The highlight is read from currentLevelLiveData at the moment the levels
                    // arrive, and a tap loads that level in this mode.
                    Row(it.name, it.percentages, null, it.level == viewModel.currentLevelLiveData.value) { viewModel.selectLevel(it.level, mode) }
                }
            }
        }
        val rows = RowsAdapter()
        view.findViewById<RecyclerView>(R.id.rows).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = rows
        }
        viewModel.topics.observe(viewLifecycleOwner) { topics ->
            rows.rows = if (args.containsKey(SKILL_ID)) {
                topics.filter { it.topic.id == topicId }.flatMap { t -> t.skills.map { skillRow(t, it, page, it.skillId == args.getLong(SKILL_ID)) } }
            } else topics.map { t ->
                val open = { findNavController().navigate(R.id.topicDetailsFragment, TopicDetailsArgs(t.topic.id, 0, page).toBundle()) }
                // Page 0 shows bars, and other pages show one grade per skill. A tap opens topic
                // details for that topic on the same page.
                if (page == 0) Row(t.topic.name, TopicLevel.of(t).percentages, null, t.topic.id == topicId, open)
                else Row(t.topic.name, null, t.skills.map { it.highScoreLevel }, t.topic.id == topicId, open)
            }
        }
        return view
    }

    /** A skill's row: its proficiency in the bar of its band (mastery first), or its high-score grade. */
    private fun skillRow(topic: Topic, skill: SkillProficiencyDetails, page: Int, highlighted: Boolean): Row {
        val open = {
            val args = SkillDetailsArgs(skill.kidId, skill.skillId, topic.topic.id, skill.name, topic.topic.name, skill.sampleQuestionId, page)
            findNavController().navigate(R.id.skillDetailsFragment, args.toBundle())
        }
        // The grade list holds just this skill's high-score level.
        if (page == 1) return Row(skill.name, null, listOf(skill.highScoreLevel), highlighted, open)
        // Bar index is 4 minus the ordinal, so ordinal 1 fills bar 3 and ordinal 4 fills bar 0,
        // while ordinal 0 fills none. For example, proficiency 75 at ordinal 2 gives [0, 0, 0.75,
        // 0].
        return Row(skill.name, List(4) { if (it == 4 - skill.proficiencyLevel.ordinal) skill.proficiency / 100 else 0f }, null, highlighted, open)
    }

    companion object {
        /**
         * Bundle keys shared by the factory methods and onCreateView.
         */
        private const val TOPIC_ID = "topicId"
        private const val SKILL_ID = "skillId"
        private const val PAGE = "page"
        private const val MODE = "mode"

        /** A topics screen's page; the level strip shows in the mode, when given. */
        fun topicsPage(fragmentManager: FragmentManager, topicId: Long, page: Int, levelStrip: LevelMode?) =
            create(fragmentManager, bundleOf(TOPIC_ID to topicId, PAGE to page, MODE to levelStrip?.name))

        /**
         * No MODE is stored, so a skills page never has a level strip.
         */
        fun skillsPage(fragmentManager: FragmentManager, topicId: Long, skillId: Long, page: Int) =
            create(fragmentManager, bundleOf(TOPIC_ID to topicId, SKILL_ID to skillId, PAGE to page))

        /**
         * Creating the page through the manager's FragmentFactory lets AppFragmentFactory pass in
         * the view model factory, the same way it does when the manager recreates the page.
         */
        private fun create(fragmentManager: FragmentManager, args: Bundle) = fragmentManager.fragmentFactory
            .instantiate(TopicProficienciesFragment::class.java.classLoader!!, TopicProficienciesFragment::class.java.name)
            .apply { arguments = args }
    }
}

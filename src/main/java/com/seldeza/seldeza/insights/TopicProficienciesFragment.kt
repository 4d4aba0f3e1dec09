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
import app.common.core.model.skill.SkillProficiencies
import com.seldeza.seldeza.R
import com.seldeza.seldeza.data.model.Topic
import com.seldeza.seldeza.data.model.TopicLevel
import com.seldeza.seldeza.data.settings.LevelOptions.LevelMode
import d.a.a.a.SkillDetailsArgs
import d.a.a.j0.z.SkillProficiencyDetails

/**
 * A page of the topics and topic details pagers: page 0 shows proficiencies, page 1 high-score
 * grades. For the topics screen it lists the level's topics, the opened one highlighted, under the
 * level strip when levels can be chosen (a tap on a level loads it); for a topic's details it
 * lists the topic's skills. A tap on a row opens the topic's details or the skill's.
 */
class TopicProficienciesFragment(private val viewModelFactory: SkillDetailsViewModel.ViewModelFactory) : Fragment() {
    lateinit var viewModel: SkillDetailsViewModel
    lateinit var levelListRecyclerView: RecyclerView
    val levelListAdapter = RowsAdapter(R.layout.item_level)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        viewModel = ViewModelProvider(requireActivity(), viewModelFactory).get(SkillDetailsViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_topic_proficiencies, container, false)
        val args = requireArguments()
        val page = args.getInt(PAGE)
        val topicId = args.getLong(TOPIC_ID)
        val mode = LevelMode.valueOf(args.getString(MODE, LevelMode.Standard.name))
        levelListRecyclerView = view.findViewById(R.id.levelList)
        if (args.getBoolean(LEVELS)) {
            levelListRecyclerView.layoutManager = LevelLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false, this)
            levelListRecyclerView.adapter = levelListAdapter
            viewModel.levelsLiveData(mode).observe(viewLifecycleOwner) { levels ->
                levelListAdapter.rows = levels.map { level ->
                    Row(level.name, level.percentages, null, level.level == viewModel.currentLevelLiveData.value) { viewModel.selectLevel(level.level, mode) }
                }
            }
        } else {
            levelListRecyclerView.visibility = View.GONE
        }
        val rows = RowsAdapter()
        view.findViewById<RecyclerView>(R.id.rows).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = rows
        }
        viewModel.topics.observe(viewLifecycleOwner) { topics ->
            rows.rows = if (args.containsKey(SKILL_ID)) {
                topics.filter { it.topic.id == topicId }.flatMap { topic -> topic.skills.map { skillRow(topic, it, page, args.getLong(SKILL_ID)) } }
            } else {
                topics.map { topic ->
                    val open = { findNavController().navigate(R.id.topicDetailsFragment, TopicDetailsArgs(topic.topic.id, 0, page).toBundle()) }
                    if (page == 0) Row(topic.topic.name, TopicLevel.of(topic).percentages, null, topic.topic.id == topicId, open)
                    else Row(topic.topic.name, null, topic.skills.map { it.highScoreLevel }, topic.topic.id == topicId, open)
                }
            }
        }
        return view
    }

    /** A skill's row: its proficiency in the bar of its band, or its high-score grade. */
    private fun skillRow(topic: Topic, skill: SkillProficiencyDetails, page: Int, highlighted: Long): Row {
        val open = {
            val args = SkillDetailsArgs(skill.kidId, skill.skillId, topic.topic.id, skill.name, topic.topic.name, skill.sampleQuestionId, page)
            findNavController().navigate(R.id.skillDetailsFragment, args.toBundle())
        }
        if (page == 1) return Row(skill.name, null, listOf(skill.highScoreLevel), skill.skillId == highlighted, open)
        val band = SkillProficiencies.Level.values().size - 1 - skill.proficiencyLevel.ordinal
        val bars = List(4) { if (it == band) skill.proficiency / 100 else 0f }
        return Row(skill.name, bars, null, skill.skillId == highlighted, open)
    }

    companion object {
        private const val TOPIC_ID = "topicId"
        private const val SKILL_ID = "skillId"
        private const val PAGE = "page"
        private const val LEVELS = "levels"
        private const val MODE = "mode"

        /** The topics screen's page: the level's topics, the given one highlighted. */
        fun topicsPage(fragmentManager: FragmentManager, topicId: Long, page: Int, levels: Boolean, mode: LevelMode) =
            create(fragmentManager, bundleOf(TOPIC_ID to topicId, PAGE to page, LEVELS to levels, MODE to mode.name))

        /** A topic details' page: the topic's skills, the given one highlighted. */
        fun skillsPage(fragmentManager: FragmentManager, topicId: Long, skillId: Long, page: Int) =
            create(fragmentManager, bundleOf(TOPIC_ID to topicId, SKILL_ID to skillId, PAGE to page))

        private fun create(fragmentManager: FragmentManager, args: Bundle) =
            fragmentManager.fragmentFactory.instantiate(
                TopicProficienciesFragment::class.java.classLoader!!, TopicProficienciesFragment::class.java.name
            ).apply { arguments = args }
    }
}

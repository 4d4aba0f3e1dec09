package com.seldeza.seldeza.insights

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.seldeza.seldeza.data.settings.LevelOptions.LevelMode

/** The topics screen's two pages, proficiencies and high scores, of the level's topics in the level mode; the first has the level strip when levels can be chosen. */
class TopicsPageAdapter(
    private val topicId: Long,
    private val isLevelSelectionEnabled: Boolean,
    private val levelMode: LevelMode,
    private val fragmentManager: FragmentManager,
    lifecycle: Lifecycle
) : FragmentStateAdapter(fragmentManager, lifecycle) {
    override fun getItemCount() = 2

    override fun createFragment(position: Int) =
        TopicProficienciesFragment.topicsPage(fragmentManager, topicId, position, levelMode.takeIf { isLevelSelectionEnabled && position == 0 })
}

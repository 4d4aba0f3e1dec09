package app.common.core.insights

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.seldeza.seldeza.insights.TopicProficienciesFragment

/** A topic's pages of skills: proficiencies, and high scores when there are any; the given skill is highlighted. */
class TopicPagerAdapter(
    private val topicId: Long,
    private val showHighScores: Boolean,
    private val skillId: Long,
    private val fragmentManager: FragmentManager,
    lifecycle: Lifecycle
) : FragmentStateAdapter(fragmentManager, lifecycle) {
    override fun getItemCount() = if (showHighScores) 2 else 1

    override fun createFragment(position: Int) = TopicProficienciesFragment.skillsPage(fragmentManager, topicId, skillId, position)
}

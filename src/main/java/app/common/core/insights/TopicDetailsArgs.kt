package app.common.core.insights

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavArgs

/** TopicDetailsFragment's arguments: the topic, the skill to highlight (0: none) and the tab to open first. */
data class TopicDetailsArgs(val topicId: Long, val skillId: Long, val selectedTab: Int) : NavArgs {
    fun toBundle() = bundleOf("topicId" to topicId, "skillId" to skillId, "selectedTab" to selectedTab)

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = TopicDetailsArgs(bundle.getLong("topicId"), bundle.getLong("skillId"), bundle.getInt("selectedTab"))
    }
}

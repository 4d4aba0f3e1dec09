package d.a.a.a

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavArgs

/** SkillDetailsFragment's arguments: the child's skill in a topic, its toolbar texts, its sample question and layout (0 detailed, 1 high scores). */
data class SkillDetailsArgs(
    val kidId: Long,
    val skillId: Long,
    val topicId: Long,
    val title: String?,
    val subtitle: String?,
    val sampleQuestionId: Long,
    val layout: Int
) : NavArgs {
    fun toBundle() = bundleOf(
        "kidId" to kidId, "skillId" to skillId, "topicId" to topicId, "title" to title,
        "subtitle" to subtitle, "sampleQuestionId" to sampleQuestionId, "layout" to layout
    )

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = SkillDetailsArgs(
            bundle.getLong("kidId"), bundle.getLong("skillId"), bundle.getLong("topicId"), bundle.getString("title"),
            bundle.getString("subtitle"), bundle.getLong("sampleQuestionId"), bundle.getInt("layout")
        )
    }
}

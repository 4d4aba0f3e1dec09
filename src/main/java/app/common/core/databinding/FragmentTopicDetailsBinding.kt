/*
 * Holds the topic details screen and its toolbar include. The outer binding decides whether the
 * tab row shows, from showHighScores. The toolbar binding draws its views from a LiveData of the
 * topic's level. Setting either value also hands it to the binding's variable slot 0.
 */
package app.common.core.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.seldeza.seldeza.R
import com.seldeza.seldeza.data.model.TopicLevel
import com.seldeza.seldeza.insights.ProgressBarView
import com.seldeza.seldeza.insights.SkillLevelsView
import com.seldeza.seldeza.insights.setPercentages
import com.seldeza.seldeza.util.LayoutBinding

/** Binding of fragment_topic_details: the topic's toolbar, the pager and its tabs (shown with high scores). */
class FragmentTopicDetailsBinding(root: View) : LayoutBinding(root, 1) {
    val toolBarContent = include(ToolbarTopicDetailsBinding(root.findViewById(R.id.toolBarContent)))
    val tab: TabLayout = root.findViewById(R.id.tab)
    val pager: ViewPager2 = root.findViewById(R.id.pager)
    /**
     * Defaults to true, so the tabs show until false is set.
     */
    var showHighScores = true
        set(value) {
            field = value
            bindVariable(0, value)
        }

    override fun bind() {
        // GONE rather than INVISIBLE, so a hidden tab row takes no space above the pager.
        tab.visibility = if (showHighScores) View.VISIBLE else View.GONE
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, container: ViewGroup?, attach: Boolean) =
            FragmentTopicDetailsBinding(inflater.inflate(R.layout.fragment_topic_details, container, attach))
    }
}

/** Binding of toolbar_topic_details: the topic, the skill, the topic's proficiency bars and skill levels. */
class ToolbarTopicDetailsBinding(root: View) : LayoutBinding(root, 1) {
    val backButton: View = root.findViewById(R.id.backButton)
    private val title: TextView = root.findViewById(R.id.title)
    private val subtitle: TextView = root.findViewById(R.id.subtitle)
    private val bars: ProgressBarView = root.findViewById(R.id.bars)
    private val skillLevels: SkillLevelsView = root.findViewById(R.id.skillLevels)
    private var topicProficiency: LiveData<TopicLevel?>? = null

    /**
     * Keeps the LiveData itself, not its current value, so bind() reads whatever level it holds
     * when it runs.
     */
    fun setTopicProficiency(topicProficiency: LiveData<TopicLevel?>?) {
        this.topicProficiency = topicProficiency
        bindVariable(0, topicProficiency)
    }

    override fun bind() {
        // When there is no LiveData or no level yet, level is null and the title, subtitle, bars
        // and skill levels are all given null together.
        val level = valueOf<TopicLevel>(topicProficiency)
        title.text = level?.name
        subtitle.text = level?.subtitle
        bars.setPercentages(level?.percentages)
        // The view is given a new ArrayList copied from the level's skill levels, not the level's
        // own list.
        skillLevels.levels = level?.let { ArrayList(it.skillLevels) }
    }
}

/*
 * Two bindings for fragment_hots_topics and its included toolbar. Each looks up its views once by
 * id. Each setter stores its value and passes it to bindVariable as variable 0, and bind() turns
 * the stored value into what the views show. The fragment binding chooses caption1's text from
 * canClickOnTopics. The toolbar binding reads a TopicLevel from a LiveData and shows it as a title
 * and four proficiency bars.
 */
package com.seldeza.seldeza.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.seldeza.seldeza.R
import com.seldeza.seldeza.data.model.TopicLevel
import com.seldeza.seldeza.insights.ProgressBarView
import com.seldeza.seldeza.insights.setPercentages
import com.seldeza.seldeza.util.LayoutBinding

/** Binding of fragment_hots_topics: the captions (the first says whether topics open), the topics list and its toolbar. */
class FragmentHotsTopicsBinding(root: View) : LayoutBinding(root, 1) {
    /**
     * The toolbar is a separate binding built on the toolBarContent view and registered through
     * include.
     */
    val toolBarContent = include(ToolbarHotsTopicsBinding(root.findViewById(R.id.toolBarContent)))
    val caption2: TextView = root.findViewById(R.id.caption2)
    val hotsRefresh: SwipeRefreshLayout = root.findViewById(R.id.hotsRefresh)
    val topicListView: RecyclerView = root.findViewById(R.id.topicListView)
    private val caption1: TextView = root.findViewById(R.id.caption1)
    /**
     * The caption text comes from this field only when bind runs, so the stored value and the
     * shown text can differ until then.
     */
    var canClickOnTopics = false
        set(value) {
            field = value
            bindVariable(0, value)
        }

    /**
     * For example, true shows hots_caption_tap and false shows hots_caption.
     */
    override fun bind() = caption1.setText(if (canClickOnTopics) R.string.hots_caption_tap else R.string.hots_caption)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, container: ViewGroup?, attach: Boolean) =
            FragmentHotsTopicsBinding(inflater.inflate(R.layout.fragment_hots_topics, container, attach))
    }
}

/** Binding of toolbar_hots_topics: the level's name and proficiency bars, the close and level buttons. */
class ToolbarHotsTopicsBinding(root: View) : LayoutBinding(root, 1) {
    val closeAction: View = root.findViewById(R.id.closeAction)
    val levelSelection: View = root.findViewById(R.id.levelSelection)
    private val title: TextView = root.findViewById(R.id.title)
    private val bars: ProgressBarView = root.findViewById(R.id.bars)
    var model: LiveData<TopicLevel?>? = null
        set(value) {
            field = value
            bindVariable(0, value)
        }

    override fun bind() {
        // A null model or a null current value leaves the title empty and passes null to the bars.
        val level = valueOf<TopicLevel>(model)
        title.text = level?.name
        // The shares follow the band order mastery, competent, developing, beginning. For example,
        // skill levels MASTERY, MASTERY, DEVELOPING, BEGINNING give 0.5, 0, 0.25, 0.25.
        bars.setPercentages(level?.percentages)
    }
}

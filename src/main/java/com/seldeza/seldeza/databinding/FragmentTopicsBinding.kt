/*
 * Bindings for fragment_topics and its included toolbar, which look up the pager, tabs, refresh
 * layout and toolbar views by id. Setters store a value and pass it to bindVariable as variable 0,
 * and bind() writes it into the views. The fragment binding names the toolbar's selection button
 * after isLevelSelectionEnabled, and the toolbar binding shows a title from a LiveData.
 */
package com.seldeza.seldeza.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.seldeza.seldeza.R
import com.seldeza.seldeza.util.LayoutBinding

/** Binding of fragment_topics: the proficiencies and high-scores pager, its tabs and toolbar, whose button names what it selects. */
class FragmentTopicsBinding(root: View) : LayoutBinding(root, 1) {
    /**
     * Declared before bind() uses it, because the fragment binding writes into this toolbar's
     * selection button.
     */
    val toolBarContent = include(ToolbarTopicsBinding(root.findViewById(R.id.toolBarContent)))
    val proficienciesHighScoresTab: TabLayout = root.findViewById(R.id.proficienciesHighScoresTab)
    val proficienciesHighScoresPager: ViewPager2 = root.findViewById(R.id.proficienciesHighScoresPager)
    val topicsRefresh: SwipeRefreshLayout = root.findViewById(R.id.topicsRefresh)
    var isLevelSelectionEnabled = true
        set(value) {
            field = value
            bindVariable(0, value)
        }

    /**
     * The default true shows select_level, and false shows select_syllabus.
     */
    override fun bind() = toolBarContent.selectionButton.setText(if (isLevelSelectionEnabled) R.string.select_level else R.string.select_syllabus)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, container: ViewGroup?, attach: Boolean) =
            FragmentTopicsBinding(inflater.inflate(R.layout.fragment_topics, container, attach))
    }
}

/** Binding of toolbar_topics: the title, back and selection buttons. */
class ToolbarTopicsBinding(root: View) : LayoutBinding(root, 1) {
    val backButton: View = root.findViewById(R.id.backButton)
    val selectionButton: Button = root.findViewById(R.id.selectionButton)
    private val titleView: TextView = root.findViewById(R.id.title)
    /**
     * The title is private and changes only through setTitle, which also passes it on as variable
     * 0.
     */
    private var title: LiveData<String>? = null

    fun setTitle(title: LiveData<String>?) {
        this.title = title
        bindVariable(0, title)
    }

    override fun bind() {
        // A null LiveData or a null value clears the title.
        titleView.text = valueOf<String>(title)
    }
}

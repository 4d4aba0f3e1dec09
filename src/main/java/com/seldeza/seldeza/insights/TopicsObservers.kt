package com.seldeza.seldeza.insights

import androidx.lifecycle.Observer
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.seldeza.seldeza.R
import com.seldeza.seldeza.data.settings.LevelOptions.LevelMode

/** Shows the level sheet when the view model asks for a level (a child without one). */
class SheetObserver(private val fragment: HOTsTopicsFragment) : Observer<Once<Unit>> {
    override fun onChanged(sheet: Once<Unit>?) {
        sheet?.take() ?: return
        LevelSelectionActionSheet.show(fragment.requireActivity())
    }
}

/** Goes where the view model sends the topics list (the syllabus screen for a child without one). */
class NavigationObserver(private val fragment: HOTsTopicsFragment) : Observer<Once<Int>> {
    override fun onChanged(destination: Once<Int>?) {
        destination?.take()?.let { fragment.findNavController().navigate(it) }
    }
}

/**
 * The topics screen reads the level mode once, when created: a later change of mode opens it again
 * in place, so its title, refresh and pages follow the new mode.
 */
class TopicsStateObserver(private val fragment: TopicsFragment) : Observer<LevelMode> {
    private var shown: LevelMode? = null

    override fun onChanged(mode: LevelMode?) {
        if (shown != null && mode != shown) {
            val options = NavOptions.Builder().setPopUpTo(R.id.topicsFragment, true).build()
            fragment.findNavController().navigate(R.id.topicsFragment, fragment.arguments, options)
        }
        shown = mode
    }
}

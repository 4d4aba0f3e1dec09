/*
 * Extends the linear layout manager so that after each layout pass it counts the visible rows and,
 * when the fragment's level adapter holds more items than that, smooth-scrolls to the view model's
 * current level. It does nothing while the current level has no value.
 */
package com.seldeza.seldeza.insights

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class LevelLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean, val fragment: TopicProficienciesFragment) : LinearLayoutManager(context, orientation, reverseLayout) {
    override fun onLayoutCompleted(state: RecyclerView.State?) {
        super.onLayoutCompleted(state)

        val beginning = findFirstVisibleItemPosition()
        val end = findLastVisibleItemPosition()
        val count = end - beginning + 1
        // Smoothly scroll to the current level when not all levels fit on screen
        if (fragment.levelListAdapter.itemCount > count) {
            fragment.viewModel.currentLevelLiveData.value?.also {
                level ->
                val smoothScroller = LinearSmoothScroller(fragment.levelListRecyclerView.context)
                // Subtracting one maps level 3 to adapter position 2.
                smoothScroller.targetPosition = level - 1
                startSmoothScroll(smoothScroller)
            }
        }
    }
}

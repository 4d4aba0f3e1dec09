package com.seldeza.seldeza.insights

import android.util.Log

/** Screen analytics of the insights screens: which one shows now, and how often each was shown. */
class ScreenTracker {
    var current: String? = null
        private set
    val shown = HashMap<String, Int>()

    fun startScreen(name: String) {
        current = name
        shown[name] = (shown[name] ?: 0) + 1
        Log.d("ScreenTracker", "start $name")
    }

    fun endScreen(name: String) {
        if (current == name) current = null
        Log.d("ScreenTracker", "end $name")
    }
}

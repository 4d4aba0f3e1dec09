package com.seldeza.seldeza.insights

/** Screen analytics of the insights screens: the one that shows now (none between end and start). */
class ScreenTracker {
    var current: String? = null
        private set

    fun startScreen(name: String) {
        current = name
    }

    fun endScreen(name: String) {
        if (current == name) current = null
    }
}

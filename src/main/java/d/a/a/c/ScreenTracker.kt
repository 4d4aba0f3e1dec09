package d.a.a.c

import android.util.Log

/** Marks the screen the parent is on, for usage analytics (written to the log). */
class ScreenTracker {
    var currentScreen: String? = null
        private set

    fun startScreen(name: String) {
        currentScreen = name
        Log.i("ScreenTracker", "start $name")
    }

    fun endScreen(name: String) {
        if (currentScreen == name) currentScreen = null
        Log.i("ScreenTracker", "end $name")
    }
}

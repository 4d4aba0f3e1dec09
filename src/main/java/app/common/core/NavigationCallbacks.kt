package app.common.core

/** Implemented by the host activity; the syllabus screen's back button calls it. */
interface NavigationCallbacks {
    fun onNavigateBack()
}

package app.mobile.core

/** Implemented by the host activity; the home screen's host button calls it. */
interface HomeHostListener {
    fun onHomeTabClicked()
}

package app.core.base

/** Implemented by the host activity; the notifications screen's back button calls it. */
interface ActivityListener {
    fun navigateBack()
}

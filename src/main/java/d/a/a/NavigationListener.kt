package d.a.a

/** Implemented by the host activity; the activities screen's back button calls it. */
interface NavigationListener {
    fun onNavigateUp(): Boolean
}

package app.core.shared.auth

import android.view.View

/** The handlers of the shared phone and code form (its `actions` variable). */
interface AuthActions {
    fun requestOtp(view: View)
    fun submitOtp(view: View)

    /** A hook the form's screens override and pass on through super; it does nothing here. */
    fun R() {}
}

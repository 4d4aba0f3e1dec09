package app.core.shared.auth

import android.view.View

/** The handlers of the shared phone and code form (its `actions` variable). */
interface AuthActions {
    fun requestOtp(view: View)
    fun submitOtp(view: View)

    /** Called when the form's screen is left; nothing to do unless a screen needs it. */
    fun R() {}
}

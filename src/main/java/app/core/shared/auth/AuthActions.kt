package app.core.shared.auth

import android.view.View

/** The handlers of the shared phone and code form (its `actions` variable). */
interface AuthActions {
    fun requestOtp(view: View)
    fun submitOtp(view: View)
}

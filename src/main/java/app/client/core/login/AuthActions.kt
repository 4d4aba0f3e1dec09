package app.client.core.login

import android.view.View

/** The sign-in screen's handlers for the one-time code, which the pager's phone page calls. */
interface AuthActions {
    fun onRequestOtpClick(view: View)
    fun onVerifyOtpClick(view: View)
}

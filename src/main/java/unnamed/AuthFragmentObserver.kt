package unnamed

import androidx.lifecycle.Observer
import app.core.shared.auth.showError
import app.core.shared.ui.UiState
import com.seldeza.seldeza.user.AuthFragment

/**
 * Shows the failures of the sign-in screen's requests: index 0 follows signing in with user id
 * and password, 1 requesting and checking a one-time code; both show alike. Their progress shows
 * on the pages.
 */
class AuthFragmentObserver(@Suppress("UNUSED_PARAMETER") index: Int, private val fragment: AuthFragment) : Observer<UiState?> {
    override fun onChanged(state: UiState?) {
        val error = state?.error ?: return
        showError(fragment.requireContext(), error)
    }
}

/*
 * Shows each non-null error's description as a long toast.
 */
package app.core.base.notifications

import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import app.core.shared.ui.ErrorMessage

/** Shows a failed refresh's error on the notifications screen. */
class NotificationErrorObserver(private val fragment: Fragment) : Observer<ErrorMessage?> {
    override fun onChanged(error: ErrorMessage?) {
        // refresh() posts null to clear the last error, and null shows nothing.
        error ?: return
        Toast.makeText(fragment.requireContext(), error.description, Toast.LENGTH_LONG).show()
    }
}

package app.core.shared.auth

import android.app.AlertDialog
import android.app.Dialog
import android.widget.EditText
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import app.core.shared.ui.ErrorMessage
import app.core.shared.ui.UiState

/** Shows an error in a dialog: its description, the recovery under it, and its action on OK. */
fun showError(context: android.content.Context, error: ErrorMessage) {
    AlertDialog.Builder(context)
        .setTitle(error.description)
        .setMessage(error.recovery)
        .setPositiveButton(android.R.string.ok) { _, _ -> error.action?.invoke() }
        .show()
}

/**
 * Shows a sign-in form's request state: a progress dialog titled with the view model's progress
 * title while it loads, then its error, on the form field it concerns when there is one.
 */
class UiStateDialog(private val fragment: Fragment, private val viewModel: AuthViewModel) {
    private var progress: Dialog? = null

    fun show(state: UiState?, field: EditText? = null) {
        progress?.dismiss()
        progress = null
        val context = fragment.context ?: return
        if (state?.loading == true) {
            progress = AlertDialog.Builder(context).setTitle(viewModel.progressTitle.value)
                .setView(ProgressBar(context)).setCancelable(false).show()
        }
        val error = state?.error ?: return
        if (field != null) {
            field.error = error.description
            field.requestFocus()
        } else {
            showError(context, error)
        }
    }
}

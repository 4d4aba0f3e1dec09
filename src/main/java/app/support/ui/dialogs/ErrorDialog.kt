package app.support.ui.dialogs

import android.content.Context
import androidx.appcompat.app.AlertDialog
import app.core.shared.ui.ErrorMessage

/**
 * Shows an error: its description as the title, its recovery as the message, and an OK button
 * that runs its action. [onDismiss] runs however the dialog closes.
 */
fun showErrorDialog(context: Context, message: ErrorMessage, cancelable: Boolean, onDismiss: () -> Unit): AlertDialog =
    AlertDialog.Builder(context)
        .setTitle(message.description)
        .setMessage(message.recovery)
        .setCancelable(cancelable)
        .setPositiveButton(android.R.string.ok) { _, _ -> message.action?.invoke() }
        .setOnDismissListener { onDismiss() }
        .show()

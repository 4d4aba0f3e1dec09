/*
 * Holds the edit-kid screen's views and six LiveData or ObservableField variables, and copies
 * their current values into the views each time bind runs. The three text fields are tied to
 * loginId, newPassword and confirmPassword in init. bind then switches the edit controls on
 * canEdit, and the reset panel, progress text and error text on progressState.
 */
package base.app.core.databinding

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.databinding.ObservableField
import androidx.lifecycle.LiveData
import base.app.core.user.KidInfo
import base.app.core.user.ProgressState
import com.seldeza.seldeza.R
import com.seldeza.seldeza.util.LayoutBinding

/**
 * Binding of activity_edit_kid_account: the child's name, the login id field (editable while
 * editing), the password panel, the progress title and the last error. Buttons call the activity
 * by android:onClick.
 */
class ActivityEditKidAccountBinding(root: View) : LayoutBinding(root, 6) {
    val loginIdEditText: EditText = root.findViewById(R.id.login_id_edit_text)
    val passwordEditText: EditText = root.findViewById(R.id.password_edit_text)
    val passwordEditConfirmText: EditText = root.findViewById(R.id.password_edit_confirm_text)
    val confirmEditButton: Button = root.findViewById(R.id.confirm_edit_button)
    val confirmResetButton: Button = root.findViewById(R.id.confirm_reset_button)
    private val kidNameText: TextView = root.findViewById(R.id.kid_name_text)
    private val modifyButton: View = root.findViewById(R.id.modify_button)
    private val editButtons: View = root.findViewById(R.id.edit_buttons)
    private val resetButton: View = root.findViewById(R.id.reset_button)
    private val resetPanel: View = root.findViewById(R.id.reset_panel)
    private val progressText: TextView = root.findViewById(R.id.progress_text)
    private val errorText: TextView = root.findViewById(R.id.error_text)

    /**
     * Each setter passes its variable to bindVariable under its own index, 0 through 5, which
     * matches the count of 6 given to LayoutBinding.
     */
    var kidInfo: LiveData<KidInfo?>? = null
        set(value) { field = value; bindVariable(0, value) }
    var progressState: LiveData<ProgressState>? = null
        set(value) { field = value; bindVariable(1, value) }
    var canEdit: LiveData<Boolean>? = null
        set(value) { field = value; bindVariable(2, value) }
    var loginId: ObservableField<String>? = null
        set(value) { field = value; bindVariable(3, value) }
    var newPassword: ObservableField<String>? = null
        set(value) { field = value; bindVariable(4, value) }
    var confirmPassword: ObservableField<String>? = null
        set(value) { field = value; bindVariable(5, value) }

    init {
        // Lambdas are passed rather than values, so each call reads whichever field is set at that
        // moment, including fields assigned after init.
        bindText(loginIdEditText) { loginId }
        bindText(passwordEditText) { newPassword }
        bindText(passwordEditConfirmText) { confirmPassword }
    }

    override fun bind() {
        kidNameText.text = valueOf<KidInfo>(kidInfo)?.name
        setText(loginIdEditText, valueOf(loginId))
        setText(passwordEditText, valueOf(newPassword))
        setText(passwordEditConfirmText, valueOf(confirmPassword))

        // A null or unset canEdit counts as not editing, so the login id field is disabled and the
        // modify button shows.
        val editing = valueOf<Boolean>(canEdit) == true
        loginIdEditText.isEnabled = editing
        modifyButton.visibility = if (editing) View.GONE else View.VISIBLE
        editButtons.visibility = if (editing) View.VISIBLE else View.GONE

        val state = valueOf<ProgressState>(progressState)
        // While there is no progressState yet, resetting is false, so the reset button shows and
        // the panel stays hidden.
        val resetting = state?.resetting == true
        resetButton.visibility = if (resetting) View.GONE else View.VISIBLE
        resetPanel.visibility = if (resetting) View.VISIBLE else View.GONE
        progressText.text = state?.progressTitle
        // The title shows only when it is present, and EditKidViewModel leaves it null unless a
        // request is running.
        progressText.visibility = if (state?.progressTitle != null) View.VISIBLE else View.GONE
        val error = state?.error
        // Description and recovery are joined on a newline with nulls skipped, so a description
        // with no recovery shows as one line.
        errorText.text = listOfNotNull(error?.description, error?.recovery).joinToString("\n")
        errorText.visibility = if (error != null) View.VISIBLE else View.GONE
    }
}

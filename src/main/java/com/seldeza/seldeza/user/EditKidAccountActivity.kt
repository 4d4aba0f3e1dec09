/*
 * Lets the user change a linked child's login ID or reset its password, or send them to the
 * contact page when the account can't be edited in place. onCreate reads the adult and kid ids
 * from the launching intent into EditKidViewModel, binds the view model's observable fields to the
 * layout, and adds text watchers that enable each confirm button only while its fields have text.
 * The click handlers switch the view model's isEditing and isResetting flags. The confirm handlers
 * set progressTitle and then launch updateLoginId or resetPassword on viewModelScope. Finish
 * events and save or delete results come back through the observers registered at the end of
 * onCreate.
 */
package com.seldeza.seldeza.user

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import base.app.core.databinding.ActivityEditKidAccountBinding
import base.app.core.di.ViewModelFactory
import app.core.shared.ui.ErrorMessage
import app.core.shared.ui.UiState
import base.app.core.user.EditKidViewModel
import base.app.core.user.FinishObserver
import base.app.core.user.resetPassword
import base.app.core.user.updateLoginId
import base.common.view.util.openMail
import com.seldeza.seldeza.R
import dagger.android.AndroidInjection
import javax.inject.Inject
import kotlinx.coroutines.launch

class EditKidAccountActivity : AppCompatActivity() {
    @Inject
    lateinit var viewModelFactory: ViewModelFactory
    lateinit var viewModel: EditKidViewModel
    private var dialog: Dialog? = null

    /**
     * Every way out of this screen, including the back button, goes through here, so each exit
     * plays the same slide animation, applied right after super.finish().
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
    }

    fun onBackButtonClicked(view: View) {
        finish()
    }

    fun onModifyButtonClicked(view: View) {
        // A kidInfo that is still null counts as not editable, so a tap before the data loads
        // takes the contact-page path.
        val isEditable = viewModel.kidInfo.value?.isEditable == true
        // accounts that are not editable are changed through the contact page instead of in place
        if (!isEditable) {
            openMail(this, "https://products.example/contact/")
        } else viewModel.isEditing.value = true
    }

    fun onCancelEditButtonClicked(view: View) {
        viewModel.isEditing.value = false
    }

    fun onConfirmEditButtonClicked(view: View) {
        // While the kid id is unresolved the handler returns silently and sends no request.
        val kidId = viewModel.kidId.value ?: return
        val loginId = viewModel.loginId.get()!!
        // The title is set before the coroutine starts, so it is already in place when the update
        // begins.
        viewModel.progressTitle.value = viewModel.context.getString(R.string.edit_kid_user_id_progress_title)
        // Launching in viewModelScope ties the request to the view model rather than the activity,
        // so it is cancelled only when the view model is cleared.
        viewModel.viewModelScope.launch { updateLoginId(viewModel, kidId, loginId) }
    }

    fun onResetButtonClicked(view: View) {
        viewModel.isResetting.value = true
    }

    fun onCancelResetButtonClicked(view: View) {
        viewModel.isResetting.value = false
    }

    fun onConfirmResetButtonClicked(view: View) {
        val kidId = viewModel.kidId.value ?: return
        val pw = viewModel.newPassword.get()!!
        val confirmation = viewModel.confirmPassword.get()!!

        // The two entries are compared locally before anything is sent; for example "abc" against
        // "abd" only sets errorState, and resetPassword is never launched.
        when {
            pw != confirmation -> {
                val pwError = viewModel.context.getString(R.string.edit_kid_password_reset_error_passwords_dont_match)
                val recoveryPwError = viewModel.context.getString(R.string.edit_kid_password_reset_recovery_passwords_dont_match)
                // Both the error text and the recovery text go into one ErrorMessage, so whatever
                // observes errorState gets the two strings together.
                viewModel.errorState.value = UiState(false, null, ErrorMessage(pwError, recoveryPwError, null), false)

            }
            else -> {
                viewModel.progressTitle.value = viewModel.context.getString(R.string.edit_kid_password_reset_progress_title)
                viewModel.viewModelScope.launch { resetPassword(viewModel, kidId, pw) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        // Injection runs before super.onCreate so viewModelFactory is set by the time the provider
        // below uses it.
        super.onCreate(savedInstanceState)

        window.statusBarColor = Color.WHITE

        val viewModelProvider = ViewModelProvider(this, viewModelFactory)
        viewModel = viewModelProvider.get(EditKidViewModel::class.java)

        // Missing extras fall back to 0L; an intent without KID_ID stores 0 as the kid input.
        val adultId = if (intent.hasExtra("ADULT_ID")) intent.getLongExtra("ADULT_ID", 0) else 0L
        val kidId = if (intent.hasExtra("KID_ID")) intent.getLongExtra("KID_ID", 0) else 0L
        viewModel.adultId.value = adultId
        // The handlers read viewModel.kidId, not this input, and do nothing while that value is
        // null.
        viewModel.kidIdInput.value = kidId

        val binding = DataBindingUtil.setContentView<ActivityEditKidAccountBinding>(this, R.layout.activity_edit_kid_account)
        // Without a lifecycle owner, the LiveData values bound below would not refresh the views.
        binding.lifecycleOwner = this
        binding.kidInfo = viewModel.kidInfo
        binding.progressState = viewModel.progressState
        binding.canEdit = viewModel.canEdit
        binding.loginId = viewModel.loginId
        binding.newPassword = viewModel.newPassword
        binding.confirmPassword = viewModel.confirmPassword

        val loginIdEdit = binding.loginIdEditText
        // The confirm-edit button follows the login ID field: typing enables it, and clearing the
        // field disables it again.
        loginIdEdit.addTextChangedListener(LoginIdWatcher(binding))

        val passwordEdit = binding.passwordEditText
        val confirmPasswordEdit = binding.passwordEditConfirmText
        val confirmResetButton = binding.confirmResetButton
        // Both password fields run the same check, so the reset button is re-evaluated whichever
        // one changes; filling in only the first leaves it disabled.
        passwordEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                setConfirmEnabled(this@EditKidAccountActivity, confirmResetButton, passwordEdit, confirmPasswordEdit)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        confirmPasswordEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                setConfirmEnabled(this@EditKidAccountActivity, confirmResetButton, passwordEdit, confirmPasswordEdit)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        viewModel.also {
            it.finishEvent.observe(this, FinishObserver(this))
            // The two ResultObserver instances differ only in their first argument, which
            // separates save results from delete results.
            it.saveResult.observe(this, ResultObserver(0, this))
            it.deleteResult.observe(this, ResultObserver(1, this))
        }

    }

    private class LoginIdWatcher(private val binding: ActivityEditKidAccountBinding) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }

        override fun afterTextChanged(s: Editable?) {
            // Null or empty text disables the button, so an empty login ID cannot be confirmed.
            binding.confirmEditButton.isEnabled = s?.isNotEmpty() == true
        }

    }

    companion object {
        fun setConfirmEnabled(activity: EditKidAccountActivity, button: Button, passwordEdit: EditText, confirmPasswordEdit: EditText) {
            // This only checks that both fields have text; whether they match is checked later, in
            // onConfirmResetButtonClicked.
            button.isEnabled = passwordEdit.text.isNotEmpty() && confirmPasswordEdit.text.isNotEmpty()
        }
    }
}

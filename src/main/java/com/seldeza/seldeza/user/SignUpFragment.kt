/*
 * Runs the sign-up screen. It binds the shared AuthViewModel's phone, OTP, country and loading
 * values into the inner form and its email into the outer layout, and it handles actions from
 * both. The activity-scoped view model, fetched in onAttach, holds the user id, password, email,
 * phone number, OTP and country code that the callbacks read. requestOtp checks the mode, phone
 * number and country before launching requestSignUpOtp. submitOtp checks the user id and password,
 * then the email, then the OTP, and launches signUp only if every check passes. Failures are
 * posted to signUpErrorState or phoneErrorState, and the country picker's result returns through
 * onActivityResult.
 */
package com.seldeza.seldeza.user

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.core.shared.auth.AuthActions
import app.core.shared.auth.AuthViewModel
import app.core.shared.databinding.FragmentSignUpBinding
import app.core.shared.ui.ErrorMessage
import app.core.shared.ui.UiState
import base.app.core.di.ViewModelFactory
import com.seldeza.seldeza.R
import d.d.c.u.SignInHelpers
import kotlinx.coroutines.launch
import observer.IndexedObserver

class SignUpFragment(val viewModelFactory: ViewModelFactory) :
    Fragment(), AuthActions {
    /**
     * Assigned in onCreateView and replaced each time a new view is inflated.
     */
    lateinit var binding: FragmentSignUpBinding
    lateinit var viewModel: AuthViewModel

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        // Only an OK result for the country selector request code with a non-null country code
        // extra updates the view model; anything else is ignored.
        if (requestCode == AuthFragment.countrySelectorRequestCode) {
            if (data != null) {
                val countryCode = data.getStringExtra(CountrySelectorActivity.countryCodeExtraKey)
                if (countryCode != null) {
                    viewModel.setCountryCode(countryCode)
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        viewModel = ViewModelProvider(requireActivity(), viewModelFactory).get(AuthViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentSignUpBinding.inflate(inflater, container, false)
        binding.setLifecycleOwner(this.viewLifecycleOwner)
        binding.setEmail(viewModel.email)
        // The outer layout and the inner form both get this fragment as their actions handler, so
        // action bindings in either call into the same submitOtp and requestOtp.
        binding.setActions(this)
        binding.form.apply {
            setActions(this@SignUpFragment)
            setActionString(getString(R.string.button_text_sign_up_submit))
            setPhoneNumber(viewModel.phoneNumber)
            setOtp(viewModel.otp)
            setCountryName(viewModel.countryName)
            setIsLoading(viewModel.isLoading)
            setSubmitEnabled(viewModel.submitEnabled)
            countryText.setOnClickListener {
                val intent = Intent(requireActivity().applicationContext, CountrySelectorActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(intent, AuthFragment.countrySelectorRequestCode)
            }
            with(phoneNumberText) {
                addTextChangedListener(SignInHelpers.clearErrorWatcher(this))
            }
            with(otpText) {
                addTextChangedListener(SignInHelpers.clearErrorWatcher(this))
            }
            // The same fragment is passed to both observers, with index 0 for otpSentState and 1
            // for signUpResult.
            viewModel.otpSentState.observe(viewLifecycleOwner, IndexedObserver(0, this@SignUpFragment))
            viewModel.signUpResult.observe(viewLifecycleOwner, IndexedObserver(1, this@SignUpFragment))
        }
        return binding.root
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun submitOtp(view: View) {
        val userId = viewModel.userId.get()
        val password = viewModel.password.get()
        val email = viewModel.email.get()
        val otp = viewModel.otp.get()
        // Only the first failing check is reported: a blank email with an empty OTP yields just
        // the empty-email error. Blank covers null, empty or whitespace-only, so "   " fails here.
        if (userId.isNullOrBlank() || password.isNullOrBlank()) {
            val description = viewModel.context.getString(R.string.error_empty_kid_user_id_or_password)
            viewModel.signUpErrorState.value = UiState(false, null, ErrorMessage(description, null, null), true)
            // On the main thread, setValue delivers the error to active observers at once.
            // Resetting the value to null means an observer attached later, such as one for a
            // recreated view, receives null instead of the old error.
            viewModel.signUpErrorState.value = null
            return
        }
        if (email.isNullOrBlank()) {
            val description = viewModel.context.getString(R.string.error_empty_email_address)
            viewModel.signUpErrorState.value = UiState(false, null, ErrorMessage(description, null, null), false)
            viewModel.signUpErrorState.value = null
            return
        }
        if (!(!TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches())) {
            val description = viewModel.context.getString(R.string.error_invalid_email_address)
            viewModel.signUpErrorState.value = UiState(false, null, ErrorMessage(description, null, null), false)
            viewModel.signUpErrorState.value = null
            return
        }
        // This check runs last, so an OTP error appears only after the user id, password and email
        // are all valid.
        if (otp.isNullOrEmpty()) {
            val description = viewModel.context.getString(R.string.error_empty_otp_description)
            val recovery = viewModel.context.getString(R.string.error_empty_otp_recovery)
            viewModel.signUpErrorState.value = UiState(false, null, ErrorMessage(description, recovery, null), false)
            viewModel.signUpErrorState.value = null
            return
        }
        viewModel.progressTitle.value = viewModel.context.getString(R.string.authenticate_otp_progress_title)
        // Past the checks above, otp, email, userId and password are all known to be non-null, so
        // they go straight to the sign-up.
        viewModel.viewModelScope.launch { viewModel.signUp(otp, email, userId, password) }
    }

    override fun requestOtp(view: View) {
        // Only mode 0 requests an OTP.
        val mode = viewModel.mode.value
        if (mode == null || mode != 0) {
            return
        }
        val phoneNumber = viewModel.phoneNumber.get()
        if (phoneNumber.isNullOrEmpty()) {
            val description = viewModel.context.getString(R.string.error_missing_phone_number_description)
            val recovery = viewModel.context.getString(R.string.error_missing_phone_number_recovery)
            viewModel.phoneErrorState.value = UiState(false, null, ErrorMessage(description, recovery, null), false)
            return
        }
        // The !! throws if no country code has been selected.
        val countryCode = viewModel.selectedCountryCode.value!!
        // Only the null check uses the formatted value; requestSignUpOtp receives the unformatted
        // phoneNumber together with countryCode.
        val formattedPhoneNumber = PhoneNumberUtils.formatNumberToE164(phoneNumber, countryCode)
        if (formattedPhoneNumber == null) {
            val description = viewModel.context.getString(R.string.error_invalid_phone_number_description)
            val recovery = viewModel.context.getString(R.string.error_invalid_phone_number_recovery)
            viewModel.phoneErrorState.value = UiState(false, null, ErrorMessage(description, recovery, null), false)
            return
        }
        viewModel.progressTitle.value = viewModel.context.getString(R.string.request_otp_progress_title)
        // The request runs in viewModelScope, so it outlives this view and is cancelled only when
        // the view model is cleared.
        viewModel.viewModelScope.launch { viewModel.requestSignUpOtp(countryCode, phoneNumber) }
    }

}

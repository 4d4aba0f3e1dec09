/*
 * Runs the phone-registration form and handles its actions. It binds the shared AuthViewModel's
 * phone number, OTP, country name, loading flag and submit-enabled flag into the form layout. The
 * view model comes from the activity-scoped ViewModelProvider in onAttach, so it is ready before
 * onCreateView, onActivityResult or the action callbacks use it, and fragments of the same
 * activity share its state. Tapping the country field opens CountrySelectorActivity for a result,
 * and onActivityResult writes the returned code back into the view model. requestOtp and submitOtp
 * check their inputs and post failures to the view model's error LiveData; otherwise they set a
 * progress title and launch requestPhoneOtp or registerPhoneNumber in viewModelScope.
 */
package com.seldeza.seldeza.user

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.core.shared.auth.AuthActions
import app.core.shared.auth.AuthViewModel
import app.core.shared.auth.LoadingStateObserver
import app.core.shared.auth.OtpSentObserver
import app.core.shared.databinding.FragmentRegisterPhoneNumberBinding
import app.core.shared.ui.ErrorMessage
import app.core.shared.ui.UiState
import base.app.core.di.ViewModelFactory
import com.seldeza.seldeza.R
import d.d.c.u.SignInHelpers
import kotlinx.coroutines.launch

class RegisterPhoneNumberFragment(val viewModelFactory: ViewModelFactory) : Fragment(),
    AuthActions {
    /**
     * Assigned in onAttach; any use before the fragment is attached throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: AuthViewModel
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled results and unrelated request codes change nothing; only an OK result from the
        // country selector that carries a non-null country code extra reaches setCountryCode.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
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
        val binding: FragmentRegisterPhoneNumberBinding =
            FragmentRegisterPhoneNumberBinding.inflate(inflater, container, false)
        // With the view lifecycle as owner, LiveData bound in the layout updates the form only
        // while this view exists.
        binding.setLifecycleOwner(this.viewLifecycleOwner)
        binding.form.apply {
            setActions(this@RegisterPhoneNumberFragment)
            setActionString(getString(R.string.submit_otp_button_text))
            setPhoneNumber(viewModel.phoneNumber)
            setOtp(viewModel.otp)
            setCountryName(viewModel.countryName)
            setIsLoading(viewModel.isLoading)
            setSubmitEnabled(viewModel.submitEnabled)
            countryText.setOnClickListener {
                val intent = Intent(requireActivity().applicationContext, CountrySelectorActivity::class.java)
                // If a CountrySelectorActivity is already in the task, this flag clears the
                // activities above it rather than stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(intent, AuthFragment.countrySelectorRequestCode)
            }
            with(phoneNumberText) {
                addTextChangedListener(SignInHelpers.clearErrorWatcher(this))
            }
            with(otpText) {
                addTextChangedListener(SignInHelpers.clearErrorWatcher(this))
            }
            // Both observers are tied to viewLifecycleOwner, so each view created here registers
            // fresh ones, and they are dropped when that view is destroyed.
            viewModel.otpSentState.observe(viewLifecycleOwner, OtpSentObserver(this@RegisterPhoneNumberFragment))
            viewModel.loadingState.observe(viewLifecycleOwner, LoadingStateObserver(this@RegisterPhoneNumberFragment))
        }
        return binding.root
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun submitOtp(view: View) {
        val otp = viewModel.otp.get()
        // A null or empty OTP stops here with an error state and no request.
        if (otp.isNullOrEmpty()) {
            val description = viewModel.context.getString(R.string.error_empty_otp_description)
            val recovery = viewModel.context.getString(R.string.error_empty_otp_recovery)
            viewModel.otpErrorState.value = UiState(false, null, ErrorMessage(description, recovery, null), false)
            return
        }
        viewModel.progressTitle.value = viewModel.context.getString(R.string.register_phone_otp_progress_title)
        // Because it runs in viewModelScope, registration continues if this view is destroyed and
        // is cancelled only when the view model is cleared.
        viewModel.viewModelScope.launch { viewModel.registerPhoneNumber(otp) }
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
        // A selected country code is required; the !! throws if the value is null.
        val countryCode = viewModel.selectedCountryCode.value!!
        // Returns null when the number cannot be read for that region; for example, "2025550123"
        // with "US" gives "+12025550123".
        val formattedPhoneNumber = PhoneNumberUtils.formatNumberToE164(phoneNumber, countryCode)
        if (formattedPhoneNumber == null) {
            val description = viewModel.context.getString(R.string.error_invalid_phone_number_description)
            val recovery = viewModel.context.getString(R.string.error_invalid_phone_number_recovery)
            viewModel.phoneErrorState.value = UiState(false, null, ErrorMessage(description, recovery, null), false)
            return
        }
        viewModel.progressTitle.value = viewModel.context.getString(R.string.request_otp_progress_title)
        viewModel.viewModelScope.launch { viewModel.requestPhoneOtp(countryCode, phoneNumber) }
    }
}

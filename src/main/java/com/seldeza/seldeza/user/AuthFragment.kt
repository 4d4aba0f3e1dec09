/*
 * Runs the sign-in screen, which has two pager pages: user ID and password, and OTP. The tab
 * titles and the header image follow the page that is selected. The screen shares one
 * AuthViewModel with the rest of the activity. The data-bound layout calls onRequestOtpClick and
 * onVerifyOtpClick, which check the input here and either post an error UiState or launch the
 * request in the view model's scope. A country code picked in CountrySelectorActivity comes back
 * through onActivityResult and is written to the view model. onAttach must run first, because
 * onCreateView and the click handlers all read viewModel.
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
import app.client.core.databinding.FragmentAuthBinding
import base.app.core.di.ViewModelFactory
import app.client.core.login.AuthActions
import app.client.core.login.AuthPagerAdapter
import app.core.shared.auth.AuthViewModel
import app.core.shared.ui.ErrorMessage
import app.core.shared.ui.UiState
import com.google.android.material.tabs.TabLayoutMediator
import com.seldeza.seldeza.R
import kotlinx.coroutines.launch
import unnamed.AuthFragmentObserver

class AuthFragment(private val viewModelFactory: ViewModelFactory) : Fragment(), AuthActions {

    companion object {
        /**
         * AuthFragmentAction starts the selector with this code and onActivityResult checks it, so
         * both sides must use this one value.
         */
        val countrySelectorRequestCode = 123
    }

    private lateinit var viewModel: AuthViewModel

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Scoped to the activity, so ChooseRelationshipFragment, which asks the same activity for
        // AuthViewModel, gets this same instance.
        viewModel = ViewModelProvider(requireActivity(), viewModelFactory).get(AuthViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val b = FragmentAuthBinding.inflate(inflater, container, false)
        b.lifecycleOwner = viewLifecycleOwner
        b.fragment = this

        // The two callbacks given to the pager: index 0 starts the country selector and index 1
        // opens the contact page.
        b.formsPager.adapter = AuthPagerAdapter(viewModel, this,
                AuthFragmentAction(0, this),
                AuthFragmentAction(1, this))

        TabLayoutMediator(b.tabs, b.formsPager) { tab, position ->
            when (position) {
                // Only position 0 gets the user ID and password title; every other position gets
                // the OTP title.
                0 -> tab.text = requireContext().getString(R.string.authentication_tab_userid_password_title)
                else -> tab.text = requireContext().getString(R.string.authentication_tab_otp_title)
            }
        }.attach()

        // Keeps the header image in step with the page shown.
        b.formsPager.registerOnPageChangeCallback(PageChangeListener(b))

        // Bound to the view's lifecycle, so both observers stop when the view is destroyed, not
        // when the fragment is.
        viewModel.feedback.observe(viewLifecycleOwner, AuthFragmentObserver(0, this))
        viewModel.otpFeedback.observe(viewLifecycleOwner, AuthFragmentObserver(1, this))

        return b.root
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results are dropped before the request code is even checked.
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == countrySelectorRequestCode && data != null) {
            val countryCode = data.getStringExtra(CountrySelectorActivity.countryCodeExtraKey)
            if (countryCode != null) {
                viewModel.setCountryCode(countryCode)
            }
        }
    }

    override fun onRequestOtpClick(view: View) {
        val countdown = viewModel.resendCountdown.value
        // Acts only when the countdown is exactly 0; a null countdown or any positive value makes
        // the tap a no-op.
        if (countdown != null && countdown == 0) {
            val phoneNumber = viewModel.phoneNumber.get()
            if (phoneNumber != null && phoneNumber.isNotEmpty()) {
                // Throws if no country code has been selected yet.
                val countryCode = viewModel.selectedCountryCode.value!!
                // A null result means the number cannot be formatted to E.164 for the selected
                // country, so the error state is posted and no request is sent.
                if (PhoneNumberUtils.formatNumberToE164(phoneNumber, countryCode) == null) {
                    val description = viewModel.context.getString(R.string.error_invalid_phone_number_description)
                    val recovery = viewModel.context.getString(R.string.error_invalid_phone_number_recovery)
                    viewModel.otpRequestState.value = UiState(false, null, ErrorMessage(description, recovery, null), false)
                } else {
                    viewModel.progressTitle.value = viewModel.context.getString(R.string.request_otp_progress_title)
                    // Launched in the view model's scope, so the request keeps running if this
                    // view is destroyed.
                    viewModel.viewModelScope.launch {
                        viewModel.requestOtp(countryCode, phoneNumber)
                    }
                }
            } else {
                val description = viewModel.context.getString(R.string.error_missing_phone_number_description)
                val recovery = viewModel.context.getString(R.string.error_missing_phone_number_recovery)
                viewModel.otpRequestState.value = UiState(false, null, ErrorMessage(description, recovery, null), false)
            }
        }
    }

    override fun onVerifyOtpClick(view: View) {
        val otp = viewModel.otp.get()
        // Both a null OTP and an empty one lead to the empty-OTP error below.
        if (otp != null && otp.isNotEmpty()) {
            viewModel.progressTitle.value = viewModel.context.getString(R.string.authenticate_otp_progress_title)
            viewModel.viewModelScope.launch {
                viewModel.authenticateWithOtp(otp)
            }
        } else {
            val description = viewModel.context.getString(R.string.error_empty_otp_description)
            val recovery = viewModel.context.getString(R.string.error_empty_otp_recovery)
            viewModel.otpAuthenticationState.value = UiState(false, null, ErrorMessage(description, recovery, null), false)
        }
    }
}

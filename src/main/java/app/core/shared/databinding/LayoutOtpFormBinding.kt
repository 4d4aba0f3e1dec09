/*
 * Wraps the shared phone and code form. Each of the seven setters stores its value and passes it
 * on under its own slot, 0 to 6 in declaration order. bind copies every stored value into the
 * views. Phone and code edits flow back to their ObservableFields through bindText, and the two
 * buttons call whatever AuthActions is set when they are clicked.
 */
package app.core.shared.databinding

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.databinding.ObservableField
import androidx.lifecycle.LiveData
import app.core.shared.auth.AuthActions
import com.seldeza.seldeza.R
import com.seldeza.seldeza.util.LayoutBinding

/**
 * Binding of layout_otp_form, the phone and code form that the register-phone and sign-up screens
 * include as `form`: the country field, the phone and code fields (two-way), the request-code
 * button and the submit button, which call the screen's AuthActions.
 */
class LayoutOtpFormBinding(root: View) : LayoutBinding(root, 7) {
    val countryText: TextView = root.findViewById(R.id.country_text)
    val phoneNumberText: EditText = root.findViewById(R.id.phone_number_text)
    val otpText: EditText = root.findViewById(R.id.otp_text)
    val submitButton: Button = root.findViewById(R.id.submit_button)
    private val requestOtpButton: View = root.findViewById(R.id.request_otp_button)
    private val loadingView: View = root.findViewById(R.id.loading_view)

    /**
     * All seven fields start null. bind's checks treat a missing submitEnabled as enabled and a
     * missing isLoading as hidden.
     */
    private var actions: AuthActions? = null
    private var actionString: String? = null
    private var phoneNumber: ObservableField<String>? = null
    private var otp: ObservableField<String>? = null
    private var countryName: LiveData<String>? = null
    private var isLoading: LiveData<Boolean>? = null
    private var submitEnabled: LiveData<Boolean>? = null

    fun setActions(actions: AuthActions?) { this.actions = actions; bindVariable(0, actions) }
    fun setActionString(actionString: String?) { this.actionString = actionString; bindVariable(1, actionString) }
    fun setPhoneNumber(phoneNumber: ObservableField<String>?) { this.phoneNumber = phoneNumber; bindVariable(2, phoneNumber) }
    fun setOtp(otp: ObservableField<String>?) { this.otp = otp; bindVariable(3, otp) }
    fun setCountryName(countryName: LiveData<String>?) { this.countryName = countryName; bindVariable(4, countryName) }
    fun setIsLoading(isLoading: LiveData<Boolean>?) { this.isLoading = isLoading; bindVariable(5, isLoading) }
    fun setSubmitEnabled(submitEnabled: LiveData<Boolean>?) { this.submitEnabled = submitEnabled; bindVariable(6, submitEnabled) }

    init {
        // The lambdas read phoneNumber and otp when they run, not at init, when both are still
        // null.
        bindText(phoneNumberText) { phoneNumber }
        bindText(otpText) { otp }
        // actions is read at click time, so setActions may come after init. With no actions set, a
        // click does nothing.
        requestOtpButton.setOnClickListener { actions?.requestOtp(it) }
        submitButton.setOnClickListener { actions?.submitOtp(it) }
    }

    override fun bind() {
        countryText.text = valueOf(countryName)
        setText(phoneNumberText, valueOf(phoneNumber))
        setText(otpText, valueOf(otp))
        submitButton.text = actionString
        // Only an explicit false disables submit; true or no value leaves it enabled.
        submitButton.isEnabled = valueOf<Boolean>(submitEnabled) != false
        // Only true shows the loading view. False or no value hides it with GONE, so it takes no
        // room in the layout.
        loadingView.visibility = if (valueOf<Boolean>(isLoading) == true) View.VISIBLE else View.GONE
    }
}

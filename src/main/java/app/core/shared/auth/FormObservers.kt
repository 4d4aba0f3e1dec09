package app.core.shared.auth

import android.widget.EditText
import androidx.lifecycle.Observer
import app.core.shared.ui.UiState
import com.seldeza.seldeza.R
import com.seldeza.seldeza.user.RegisterPhoneNumberFragment

/** Follows the code request of the register-phone screen; its errors show on the phone field. */
class OtpSentObserver(private val fragment: RegisterPhoneNumberFragment) : Observer<UiState?> {
    private val dialog = UiStateDialog(fragment, fragment.viewModel)

    override fun onChanged(state: UiState?) = dialog.show(state, fragment.view?.findViewById<EditText>(R.id.phone_number_text))
}

/** Shows the loading state of registering the number; its errors show on the code field. */
class LoadingStateObserver(private val fragment: RegisterPhoneNumberFragment) : Observer<UiState?> {
    private val dialog = UiStateDialog(fragment, fragment.viewModel)

    override fun onChanged(state: UiState?) = dialog.show(state, fragment.view?.findViewById<EditText>(R.id.otp_text))
}

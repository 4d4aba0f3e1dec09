package observer

import android.widget.EditText
import androidx.lifecycle.Observer
import app.core.shared.auth.UiStateDialog
import app.core.shared.ui.UiState
import com.seldeza.seldeza.R
import com.seldeza.seldeza.user.SignUpFragment

/**
 * Follows the sign-up screen's requests: index 0 the code request (its errors show on the phone
 * field), 1 the sign-up itself and its checks (errors in a dialog).
 */
class IndexedObserver(private val index: Int, private val fragment: SignUpFragment) : Observer<UiState?> {
    private val dialog = UiStateDialog(fragment, fragment.viewModel)

    override fun onChanged(state: UiState?) =
        dialog.show(state, if (index == 0) fragment.view?.findViewById<EditText>(R.id.phone_number_text) else null)
}

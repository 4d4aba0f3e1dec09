package base.app.core.user

import androidx.lifecycle.Observer
import app.core.shared.auth.AuthViewModel
import com.app.core.user.finishIntoMain
import com.seldeza.seldeza.user.LinkKidFragment

/** Ends the sign-in flow in MainActivity once a child has been linked on the link screen. */
class FragmentStateObserver(private val fragment: LinkKidFragment) : Observer<Int?> {
    override fun onChanged(state: Int?) {
        if (state == AuthViewModel.LINKED) finishIntoMain(fragment.requireActivity())
    }
}

/*
 * Wraps the inflated register-phone layout and exposes its included phone and code form as form.
 * It declares no variables of its own, so bind has nothing to set.
 */
package app.core.shared.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.seldeza.seldeza.R
import com.seldeza.seldeza.util.LayoutBinding

/** Binding of fragment_register_phone_number: a title over the included phone and code form. */
class FragmentRegisterPhoneNumberBinding(root: View) : LayoutBinding(root, 0) {
    /**
     * Callers set the form's variables on this nested binding, the one built on the view with id
     * form.
     */
    val form = include(LayoutOtpFormBinding(root.findViewById(R.id.form)))


    override fun bind() {}

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, container: ViewGroup?, attach: Boolean) =
            FragmentRegisterPhoneNumberBinding(inflater.inflate(R.layout.fragment_register_phone_number, container, attach))
    }
}

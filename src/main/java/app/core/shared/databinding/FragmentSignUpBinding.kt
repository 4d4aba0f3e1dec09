/*
 * Wraps the sign-up layout. The email field is tied to an ObservableField in both directions, and
 * the phone and code form is reached through form. setEmail stores the field so that bind can copy
 * its value into the email field.
 */
package app.core.shared.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.databinding.ObservableField
import app.core.shared.auth.AuthActions
import com.seldeza.seldeza.R
import com.seldeza.seldeza.util.LayoutBinding

/** Binding of fragment_sign_up: the email field (two-way) over the included phone and code form. */
class FragmentSignUpBinding(root: View) : LayoutBinding(root, 2) {
    val form = include(LayoutOtpFormBinding(root.findViewById(R.id.form)))
    val emailText: EditText = root.findViewById(R.id.email_text)

    private var email: ObservableField<String>? = null

    /**
     * The field is kept because both bind and the bindText lambda read it.
     */
    fun setEmail(email: ObservableField<String>?) { this.email = email; bindVariable(0, email) }
    fun setActions(actions: AuthActions?) = bindVariable(1, actions)

    init {
        // Passing a lambda means email is read whenever the lambda runs, not here in init, where
        // it is still null.
        bindText(emailText) { email }
    }

    override fun bind() {
        setText(emailText, valueOf(email))
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, container: ViewGroup?, attach: Boolean) =
            FragmentSignUpBinding(inflater.inflate(R.layout.fragment_sign_up, container, attach))
    }
}

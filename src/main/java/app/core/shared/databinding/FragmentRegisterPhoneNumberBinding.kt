package app.core.shared.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import com.seldeza.seldeza.R
import com.seldeza.seldeza.util.LayoutBinding

/** Binding of fragment_register_phone_number: a title over the included phone and code form. */
class FragmentRegisterPhoneNumberBinding(root: View) : LayoutBinding(root, 0) {
    val form = LayoutOtpFormBinding(root.findViewById(R.id.form))

    override fun setLifecycleOwner(lifecycleOwner: LifecycleOwner?) {
        super.setLifecycleOwner(lifecycleOwner)
        form.lifecycleOwner = lifecycleOwner
    }


    override fun bind() {}

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, container: ViewGroup?, attach: Boolean) =
            FragmentRegisterPhoneNumberBinding(inflater.inflate(R.layout.fragment_register_phone_number, container, attach))
    }
}

package app.mobile.core.databinding

import android.view.View
import app.mobile.core.home.HomeViewModel
import com.seldeza.seldeza.R
import com.seldeza.seldeza.util.LayoutBinding

/** Binding of toolbar_home.xml: the host and login buttons, and a loading bar shown while the home page loads. */
class ToolbarHomeBinding(root: View) : LayoutBinding(root, 1) {
    val hostButton: View = root.findViewById(R.id.hostButton)
    val loginButton: View = root.findViewById(R.id.loginButton)
    private val loadingBar: View = root.findViewById(R.id.loadingBar)

    var viewModel: HomeViewModel? = null
        set(value) {
            field = value
            bindVariable(0, value?.loading)
        }

    override fun bind() {
        loadingBar.visibility = if (valueOf<Boolean>(viewModel?.loading) == true) View.VISIBLE else View.GONE
    }
}

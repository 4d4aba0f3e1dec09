/*
 * Wraps the home layout: the toolbar's binding through include, and the pull-to-refresh layout
 * with the web view inside it. It declares no variables, so bind has nothing to set; callers reach
 * the views through these public fields.
 */
package app.mobile.core.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.seldeza.seldeza.R
import com.seldeza.seldeza.util.LayoutBinding

/** Binding of fragment_home.xml: the toolbar include, the pull-to-refresh layout and its web view. */
class FragmentHomeBinding(root: View) : LayoutBinding(root, 0) {
    /**
     * Variables of the toolbar, such as its view model, are set on this nested binding.
     */
    val toolBarContent = include(ToolbarHomeBinding(root.findViewById(R.id.toolBarContent)))
    val webRefresh: SwipeRefreshLayout = root.findViewById(R.id.webRefresh)
    val webView: WebView = root.findViewById(R.id.webView)

    override fun bind() {}

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, container: ViewGroup?, attach: Boolean) =
            FragmentHomeBinding(inflater.inflate(R.layout.fragment_home, container, attach))
    }
}

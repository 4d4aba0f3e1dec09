/*
 * Holds the link-kid fragment's header, empty message, loading view and add-child button, and
 * fills them from five variables each time bind runs. In init it picks up a lifecycle owner from
 * the view tree once the root is attached. It also wires the add-child button to start
 * QrScanActivity from the current fragment.
 */
package base.app.core.databinding

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.findViewTreeLifecycleOwner
import com.seldeza.seldeza.R
import com.seldeza.seldeza.user.LinkKidFragment
import com.seldeza.seldeza.user.QrScanActivity
import com.seldeza.seldeza.util.LayoutBinding

/**
 * Binding of fragment_link_kid: the header, the empty message, the loading indicator and the
 * add-child entry, which opens QrScanActivity. Its fragment sets no lifecycle owner, so the view
 * tree's is taken once the view is attached.
 */
class FragmentLinkKidBinding(root: View) : LayoutBinding(root, 5) {
    private val headerText: TextView = root.findViewById(R.id.header_text)
    private val emptyMessageText: TextView = root.findViewById(R.id.empty_message_text)
    private val loadingView: View = root.findViewById(R.id.loading_view)
    private val addChildButton: Button = root.findViewById(R.id.add_child_button)

    var fragment: LinkKidFragment? = null
        set(value) { field = value; bindVariable(0, value) }
    var header: LiveData<String>? = null
        set(value) { field = value; bindVariable(1, value) }
    var emptyMessage: LiveData<String?>? = null
        set(value) { field = value; bindVariable(2, value) }
    var loading: LiveData<Boolean>? = null
        set(value) { field = value; bindVariable(3, value) }
    var addChildText: String? = null
        set(value) { field = value; bindVariable(4, value) }

    init {
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // An owner that is already set is kept. A missing one is looked up through the
                // attached view's parents, and the lookup can still return null.
                if (lifecycleOwner == null) lifecycleOwner = v.findViewTreeLifecycleOwner()
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
        addChildButton.setOnClickListener {
            // The fragment is read when the button is clicked, so a click before it is set does
            // nothing.
            val fragment = fragment ?: return@setOnClickListener
            fragment.startActivity(Intent(fragment.requireContext(), QrScanActivity::class.java))
        }
    }

    override fun bind() {
        headerText.text = valueOf(header)
        val message = valueOf<String>(emptyMessage)
        emptyMessageText.text = message
        // A null message hides the text entirely rather than showing it empty.
        emptyMessageText.visibility = if (message != null) View.VISIBLE else View.GONE
        // The loading view shows only for true, and null or unset hides it.
        loadingView.visibility = if (valueOf<Boolean>(loading) == true) View.VISIBLE else View.GONE
        addChildButton.text = addChildText
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, container: ViewGroup?, attach: Boolean) =
            FragmentLinkKidBinding(inflater.inflate(R.layout.fragment_link_kid, container, attach))
    }
}

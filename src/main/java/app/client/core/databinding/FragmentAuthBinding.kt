/*
 * Finds the sign-in screen's header, tabs and pager once, at construction, and holds the fragment
 * that the layout's variable refers to.
 */
package app.client.core.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.seldeza.seldeza.R
import com.seldeza.seldeza.user.AuthFragment
import com.seldeza.seldeza.util.LayoutBinding

/** Binding of fragment_auth: the header image, the two tabs and the pager of sign-in pages. */
class FragmentAuthBinding(root: View) : LayoutBinding(root, 1) {
    val headerImage: ImageView = root.findViewById(R.id.header_image)
    val tabs: TabLayout = root.findViewById(R.id.tabs)
    val formsPager: ViewPager2 = root.findViewById(R.id.forms_pager)

    /**
     * The setter hands the fragment to variable slot 0 as well; bind() itself draws nothing from
     * it.
     */
    var fragment: AuthFragment? = null
        set(value) { field = value; bindVariable(0, value) }


    override fun bind() {}

    companion object {
        /**
         * JvmStatic lets Java callers reach inflate on the class itself, like a static method.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, container: ViewGroup?, attach: Boolean) =
            FragmentAuthBinding(inflater.inflate(R.layout.fragment_auth, container, attach))
    }
}

/*
 * Holds the detail screen's back button and day pager, and turns the fragment variable into the
 * back button's click handler each time bind runs.
 */
package app.shared.core.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import com.seldeza.seldeza.R
import com.seldeza.seldeza.activities.ActivityDetailFragment
import com.seldeza.seldeza.util.LayoutBinding

/** Binding of fragment_activity_detail: the back button calls the fragment; the pager of days. */
class FragmentActivityDetailBinding(root: View) : LayoutBinding(root, 1) {
    val backButton: View = root.findViewById(R.id.back_button)
    val pager: ViewPager2 = root.findViewById(R.id.pager)

    var fragment: ActivityDetailFragment? = null
        set(value) {
            field = value
            bindVariable(0, value)
        }

    override fun bind() {
        val fragment = fragment
        // A null fragment clears the listener rather than keeping one for a fragment that is no
        // longer set.
        backButton.setOnClickListener(if (fragment == null) null else View.OnClickListener { fragment.onBackButtonClicked(it) })
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, container: ViewGroup?, attach: Boolean) =
            FragmentActivityDetailBinding(inflater.inflate(R.layout.fragment_activity_detail, container, false).also { if (attach) container?.addView(it) })
    }
}

package d.a.a.s0

import android.widget.TextView
import com.seldeza.seldeza.R

/** Shows how many times the parent means to go through a skill's sample question. */
object ViewCounter {
    fun setCount(textView: TextView, count: Int) {
        textView.text = textView.resources.getQuantityString(R.plurals.skill_view_count, count, count)
    }
}

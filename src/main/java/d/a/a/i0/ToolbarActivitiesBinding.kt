/*
 * Shows the time of the last load in the activities toolbar.
 */
package d.a.a.i0

import android.view.View
import android.widget.TextView
import com.seldeza.seldeza.R
import com.seldeza.seldeza.util.LayoutBinding
import d.a.a.c.ActivitiesViewModel
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Binding of toolbar_activities: the back button and when the shown data was loaded. */
class ToolbarActivitiesBinding(root: View) : LayoutBinding(root, 1) {
    val backButton: View = root.findViewById(R.id.back_button)
    private val updated: TextView = root.findViewById(R.id.toolbar_updated)

    var viewModel: ActivitiesViewModel? = null
        set(value) {
            field = value
            // Registers the view model's referenceDate, not the view model itself. A null view
            // model registers null.
            bindVariable(0, value?.referenceDate)
        }

    override fun bind() {
        val date = valueOf<LocalDateTime>(viewModel?.referenceDate)
        // Formats on a 24-hour clock, for example "14:05". A null date clears the text.
        updated.text = date?.let { root.context.getString(R.string.activities_updated, it.format(DateTimeFormatter.ofPattern("HH:mm"))) }
    }
}

package app.client.core.databinding

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.seldeza.seldeza.R
import com.seldeza.seldeza.util.LayoutBinding

/** Binding of activity_country_selector: the back button and the country list. */
class ActivityCountrySelectorBinding(root: View) : LayoutBinding(root, 0) {
    val backButton: View = root.findViewById(R.id.back_button)
    val countryListView: RecyclerView = root.findViewById(R.id.country_list_view)


    override fun bind() {}
}

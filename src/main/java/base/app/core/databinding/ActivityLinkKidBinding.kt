package base.app.core.databinding

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.seldeza.seldeza.R
import com.seldeza.seldeza.util.LayoutBinding

/** Binding of activity_link_kid: the list of linked children (the back button calls the activity by android:onClick). */
class ActivityLinkKidBinding(root: View) : LayoutBinding(root, 0) {
    val listView: RecyclerView = root.findViewById(R.id.list_view)


    override fun bind() {}
}

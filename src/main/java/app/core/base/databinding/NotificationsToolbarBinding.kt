/*
 * Finds the notifications toolbar's back button and progress bar, and shows the bar only while the
 * view model's loading value is true.
 */
package app.core.base.databinding

import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import app.core.base.notifications.NotificationsViewModel
import com.seldeza.seldeza.R
import com.seldeza.seldeza.util.LayoutBinding

/** Binding of notifications_toolbar: the back button, and a progress bar while the view model loads. */
class NotificationsToolbarBinding private constructor(root: View) : LayoutBinding(root, 1) {
    val toolbarBack: ImageButton = root.findViewById(R.id.toolbarBack)
    val toolbarProgress: ProgressBar = root.findViewById(R.id.toolbarProgress)

    /**
     * The setter passes only the model's loading LiveData, not the model, to slot 0; a null model
     * passes null.
     */
    var viewModel: NotificationsViewModel? = null
        set(value) {
            field = value
            bindVariable(0, value?.loading)
        }

    override fun bind() {
        // Only a loading value of true shows the bar. False, null or no view model all hide it.
        toolbarProgress.visibility = if (valueOf<Boolean>(viewModel?.loading) == true) View.VISIBLE else View.GONE
    }

    companion object {
        @JvmStatic
        fun bind(view: View) = NotificationsToolbarBinding(view)
    }
}

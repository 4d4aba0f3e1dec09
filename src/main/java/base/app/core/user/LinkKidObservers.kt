package base.app.core.user

import android.app.AlertDialog
import android.app.Dialog
import android.widget.ProgressBar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import app.core.shared.ui.UiState
import base.app.core.model.link.KidLink
import com.seldeza.seldeza.R
import com.seldeza.seldeza.user.LinkKidActivity

private val LinkKidActivity.listAdapter get() = findViewById<RecyclerView>(R.id.list_view).adapter as LinkKidAdapter

/** Shows the loaded children in LinkKidActivity's list. */
class LinkKidsObserver(private val activity: LinkKidActivity) : Observer<List<KidLink>> {
    override fun onChanged(kidLinks: List<KidLink>?) {
        activity.listAdapter.submitList(kidLinks)
    }
}

/** Shows a progress dialog titled with the view model's progressTitle while an unlink runs. */
class UnlinkProgressObserver(private val activity: LinkKidActivity) : Observer<Boolean> {
    private var dialog: Dialog? = null

    override fun onChanged(inProgress: Boolean?) {
        dialog?.dismiss()
        dialog = if (inProgress != true) null else AlertDialog.Builder(activity)
            .setTitle(activity.viewModel.progressTitle.value)
            .setView(ProgressBar(activity))
            .setCancelable(false)
            .show()
    }
}

/** After an unlink the list reloads from the server; an error is shown and the swiped row comes back. */
class UnlinkResultObserver(private val activity: LinkKidActivity) : Observer<UiState> {
    override fun onChanged(state: UiState?) {
        val error = state?.error
        if (error == null) {
            activity.viewModel.loadKidLinks()
        } else {
            activity.listAdapter.notifyDataSetChanged()
            AlertDialog.Builder(activity).setMessage(error.description).setPositiveButton(android.R.string.ok, null).show()
        }
    }
}

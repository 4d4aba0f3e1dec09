package base.app.core.user

import androidx.lifecycle.Observer
import com.seldeza.seldeza.user.EditKidAccountActivity

/** Closes the edit screen when the view model has nothing to edit. */
class FinishObserver(private val activity: EditKidAccountActivity) : Observer<Boolean> {
    override fun onChanged(finish: Boolean?) {
        if (finish == true) activity.finish()
    }
}

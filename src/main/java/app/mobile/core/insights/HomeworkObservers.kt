/*
 * Observers for the assign-homework screen. One writes the picked due date into the due-date text,
 * one shows a save error in a dialog, and one confirms a save with a toast and leaves the screen.
 * The error and success observers ignore null. A null date puts the pick-date prompt back.
 */
package app.mobile.core.insights

import android.app.AlertDialog
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import app.core.shared.ui.ErrorMessage
import com.seldeza.seldeza.R
import com.seldeza.seldeza.insights.AssignHomeWorkFragment
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** Shows the due date picked for the homework. */
class DateSelectedObserver(private val fragment: AssignHomeWorkFragment) : Observer<LocalDate?> {
    override fun onChanged(date: LocalDate?) {
        // The date is formatted at MEDIUM length in the device's locale. With no view, nothing is
        // written.
        fragment.view?.findViewById<TextView>(R.id.dueDate)?.text =
            date?.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)) ?: fragment.getString(R.string.homework_pick_date)
    }
}

/** Shows why the homework could not be saved. */
class ErrorObserver(private val fragment: AssignHomeWorkFragment) : Observer<ErrorMessage?> {
    override fun onChanged(error: ErrorMessage?) {
        error ?: return
        // listOfNotNull drops a null recovery, so the message is then the description alone.
        // Otherwise the two are joined on separate lines.
        AlertDialog.Builder(fragment.requireContext())
            .setMessage(listOfNotNull(error.description, error.recovery).joinToString("\n"))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}

/** Tells the homework was saved and goes back to the skill. */
class SuccessObserver(private val fragment: AssignHomeWorkFragment) : Observer<String?> {
    override fun onChanged(message: String?) {
        message ?: return
        Toast.makeText(fragment.requireContext(), message, Toast.LENGTH_LONG).show()
        // The toast is created from the context before navigating, so it still shows after the
        // screen is gone.
        fragment.findNavController().navigateUp()
    }
}

/*
 * Wraps the assign-homework layout. The four property setters store their value and pass it on
 * under slots 0 to 3, and bind copies them into the views. Edits to the details field flow back
 * into the details LiveData. The due-date view opens a picker that reports to the fragment, and
 * the save view calls saveHomework on the activity's InsightsViewModel. Clicks read fragment at
 * click time, so with no fragment set they do nothing.
 */
package app.mobile.core.databinding

import android.app.DatePickerDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import com.seldeza.seldeza.R
import com.seldeza.seldeza.insights.AssignHomeWorkFragment
import com.seldeza.seldeza.util.LayoutBinding
import d.a.a.a.InsightsViewModel
import d.a.a.i0.ToolbarSkillDetailsBinding
import d.a.a.j0.z.SkillProficiencyDetails
import java.time.LocalDate

/**
 * Binding of fragment_assign_home_work: the skill, the details (two-way), the due date, which
 * opens a date picker with the fragment's listener, and save, enabled as saveEnabled says.
 */
class FragmentAssignHomeWorkBinding(root: View) : LayoutBinding(root, 4) {
    val toolbar = include(ToolbarSkillDetailsBinding(root.findViewById(R.id.toolbar)))
    private val skillName: TextView = root.findViewById(R.id.skillName)
    private val detailsText: EditText = root.findViewById(R.id.details)
    private val save: View = root.findViewById(R.id.save)
    var skill: LiveData<SkillProficiencyDetails?>? = null
        set(value) {
            field = value
            bindVariable(0, value)
        }
    var fragment: AssignHomeWorkFragment? = null
        set(value) {
            field = value
            bindVariable(1, value)
        }
    var details: MutableLiveData<String>? = null
        set(value) {
            field = value
            bindVariable(2, value)
        }
    var saveEnabled: LiveData<Boolean>? = null
        set(value) {
            field = value
            bindVariable(3, value)
        }

    init {
        // The toolbar title is set once here; bind never changes it.
        toolbar.title = root.context.getString(R.string.assign_homework)
        detailsText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The write happens only when the text differs, which stops this watcher and bind
                // from feeding each other. When bind sets the text from details, the watcher sees
                // the same value and stops.
                details?.let { if (it.value != s.toString()) it.value = s.toString() }
            }
        })
        root.findViewById<View>(R.id.dueDate).setOnClickListener {
            val today = LocalDate.now()
            // DatePickerDialog counts months from 0 while LocalDate counts from 1, hence
            // monthValue - 1: the third month opens the picker on index 2. The picker starts on
            // today.
            fragment?.let { DatePickerDialog(root.context, it.DateSetListener(), today.year, today.monthValue - 1, today.dayOfMonth).show() }
        }
        // The view model comes from the fragment's activity, so save acts on the activity-scoped
        // instance.
        save.setOnClickListener { fragment?.let { ViewModelProvider(it.requireActivity())[InsightsViewModel::class.java].saveHomework() } }
    }

    override fun bind() {
        skillName.text = valueOf<SkillProficiencyDetails>(skill)?.name
        val text = valueOf<String>(details) ?: ""
        // Skipping setText when the text already matches avoids resetting the cursor while the
        // user types.
        if (detailsText.text.toString() != text) detailsText.setText(text)
        // Save is enabled only when saveEnabled holds true. Unlike the phone form's submit button,
        // a missing value disables it.
        save.isEnabled = valueOf<Boolean>(saveEnabled) == true
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, container: ViewGroup?, attach: Boolean) =
            FragmentAssignHomeWorkBinding(inflater.inflate(R.layout.fragment_assign_home_work, container, attach))
    }
}

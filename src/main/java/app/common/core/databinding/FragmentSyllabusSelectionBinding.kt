package app.common.core.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.seldeza.seldeza.R
import com.seldeza.seldeza.insights.SkillDetailsViewModel
import com.seldeza.seldeza.insights.SyllabusSelectionFragment
import com.seldeza.seldeza.util.LayoutBinding

/** Binding of fragment_syllabus_selection: its toolbar, which holds the syllabi. */
class FragmentSyllabusSelectionBinding(root: View) : LayoutBinding(root, 1) {
    val toolBarContent = include(ToolbarSyllabusSelectionBinding(root.findViewById(R.id.toolBarContent)))
    var fragment: SyllabusSelectionFragment? = null
        set(value) {
            field = value
            bindVariable(0, value)
        }

    override fun bind() {}

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, container: ViewGroup?, attach: Boolean) =
            FragmentSyllabusSelectionBinding(inflater.inflate(R.layout.fragment_syllabus_selection, container, attach))
    }
}

/** Binding of toolbar_syllabus_selection: back button and the syllabi, the child's checked; a tap makes one the child's. */
class ToolbarSyllabusSelectionBinding(root: View) : LayoutBinding(root, 3) {
    val backButton: View = root.findViewById(R.id.backButton)
    private val syllabusList: RadioGroup = root.findViewById(R.id.syllabusList)
    private var viewModel: SkillDetailsViewModel? = null

    init {
        root.findViewById<TextView>(R.id.title).setText(R.string.syllabus_title)
    }

    fun setViewModel(viewModel: SkillDetailsViewModel?) {
        this.viewModel = viewModel
        bindVariable(0, viewModel)
        bindVariable(1, viewModel?.syllabi)
        bindVariable(2, viewModel?.syllabus)
    }

    override fun bind() {
        val viewModel = viewModel ?: return
        val chosen = viewModel.syllabus.value?.id
        syllabusList.removeAllViews()
        for (syllabus in viewModel.syllabi.value.orEmpty()) {
            val button = RadioButton(root.context).apply {
                text = syllabus.name
                setOnClickListener { if (syllabus.id != chosen) viewModel.selectSyllabus(syllabus.id) }
            }
            // Checked once added, when the group has given it an id: the group then unchecks the old choice on a tap.
            syllabusList.addView(button)
            button.isChecked = syllabus.id == chosen
        }
    }
}

/*
 * Three bindings over the skill details layouts. Each setter stores its value and registers it
 * with bindVariable under a slot index. The number passed to LayoutBinding equals how many slots
 * the class uses. bind() reads the current values through valueOf and fills the views from them.
 * Both skill layouts include a ToolbarSkillDetailsBinding.
 */
package d.a.a.i0

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.lifecycle.LiveData
import com.seldeza.seldeza.R
import com.seldeza.seldeza.insights.SkillHighScoresView
import com.seldeza.seldeza.util.LayoutBinding
import d.a.a.a.InsightsViewModel
import d.a.a.j0.z.SkillProficiencyDetails

/** Binding of fragment_skill_details: the skill's proficiency, the view count buttons, the homework button and the sample question. */
class FragmentSkillDetailsBinding(root: View) : LayoutBinding(root, 3) {
    val toolBarContent = include(ToolbarSkillDetailsBinding(root.findViewById(R.id.toolBarContent)))
    val txtViewCount: TextView = root.findViewById(R.id.txtViewCount)
    val increaseButton: View = root.findViewById(R.id.increaseButton)
    val decreaseButton: View = root.findViewById(R.id.decreaseButton)
    val webView: WebView = root.findViewById(R.id.webView)
    private val proficiency: TextView = root.findViewById(R.id.proficiency)
    private val nationalAverage: TextView = root.findViewById(R.id.nationalAverage)
    private val assignHomework: View = root.findViewById(R.id.assignHomework)
    private val loading: View = root.findViewById(R.id.loading)
    /**
     * The state goes in slot 0 and its loading LiveData in slot 1, so the state and its flag are
     * both registered.
     */
    var viewModel: InsightsViewModel.DetailsState? = null
        set(value) {
            field = value
            bindVariable(0, value)
            bindVariable(1, value?.loading)
        }
    var skillProficiency: LiveData<SkillProficiencyDetails>? = null
        set(value) {
            field = value
            bindVariable(2, value)
        }

    init {
        // The listener is set once and reads viewModel and skillProficiency only when tapped, so
        // values set later still apply. With no view model, a tap does nothing.
        assignHomework.setOnClickListener { viewModel?.assignHomework(valueOf(skillProficiency)) }
    }

    override fun bind() {
        val skill = valueOf<SkillProficiencyDetails>(skillProficiency)
        val res = root.resources
        // The level text is picked by the ordinal of proficiencyLevel, so proficiency_levels must
        // list the levels in the enum's order. For example, ordinal 2 takes the third string.
        proficiency.text = skill?.let { res.getString(R.string.skill_proficiency, it.proficiency, res.getStringArray(R.array.proficiency_levels)[it.proficiencyLevel.ordinal]) }
        nationalAverage.text = skill?.let { res.getString(R.string.skill_national_average, it.nationalAverage, it.nationalStudentNumber) }
        // The homework button stays disabled until a skill is loaded.
        assignHomework.isEnabled = skill != null
        // The spinner shows only when the flag is true. A null flag or no view model hides it.
        loading.visibility = if (valueOf<Boolean>(viewModel?.loading) == true) View.VISIBLE else View.GONE
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, container: ViewGroup?, attach: Boolean) =
            FragmentSkillDetailsBinding(inflater.inflate(R.layout.fragment_skill_details, container, attach))
    }
}

/** Binding of fragment_skill_details_high, the compact layout: the skill's high-score grade and sample question. */
class FragmentSkillDetailsHighBinding(root: View) : LayoutBinding(root, 1) {
    val toolBarContent = include(ToolbarSkillDetailsBinding(root.findViewById(R.id.toolBarContent)))
    val webView: WebView = root.findViewById(R.id.webView)
    private val grade: SkillHighScoresView = root.findViewById(R.id.grade)
    private val highScore: TextView = root.findViewById(R.id.highScore)
    var skillProficiency: LiveData<SkillProficiencyDetails>? = null
        set(value) {
            field = value
            bindVariable(0, value)
        }

    override fun bind() {
        val skill = valueOf<SkillProficiencyDetails>(skillProficiency)
        // Passes a one-item list with the skill's high-score level, or null when there is no
        // skill.
        grade.setLevels(skill?.let { arrayListOf(it.highScoreLevel) })
        val grades = root.resources.getStringArray(R.array.high_score_grades)
        // The grade is indexed by Level.value, not by ordinal: INCOMPLETE is 0 through D at 4, so
        // high_score_grades needs five entries in that order. For example, B has value 2 and takes
        // grades[2].
        highScore.text = skill?.let { root.resources.getString(R.string.skill_high_score, grades[it.highScoreLevel.value.toInt()]) }
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, container: ViewGroup?, attach: Boolean) =
            FragmentSkillDetailsHighBinding(inflater.inflate(R.layout.fragment_skill_details_high, container, attach))
    }
}

/** Binding of toolbar_skill_details: back button, title and subtitle. */
class ToolbarSkillDetailsBinding(root: View) : LayoutBinding(root, 2) {
    val backButton: View = root.findViewById(R.id.backButton)
    private val titleView: TextView = root.findViewById(R.id.title)
    private val subtitleView: TextView = root.findViewById(R.id.subtitle)
    var title: String? = null
        set(value) {
            field = value
            bindVariable(0, value)
        }
    var subtitle: String? = null
        set(value) {
            field = value
            bindVariable(1, value)
        }

    /**
     * A null title or subtitle clears that text.
     */
    override fun bind() {
        titleView.text = title
        subtitleView.text = subtitle
    }
}

package d.a.a

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory

/** Creates the fragments and sheets that take constructor arguments, from the component's factories. */
class AppFragmentFactory(private val component: DaggerAppComponent) : FragmentFactory() {
    override fun instantiate(classLoader: ClassLoader, className: String): Fragment = with(component) {
        when (loadFragmentClass(classLoader, className)) {
            // sign-in
            // home
            // activities
            // insights
            com.seldeza.seldeza.insights.HOTsTopicsFragment::class.java -> com.seldeza.seldeza.insights.HOTsTopicsFragment(skillDetailsViewModelFactory)
            com.seldeza.seldeza.insights.TopicsFragment::class.java -> com.seldeza.seldeza.insights.TopicsFragment(skillDetailsViewModelFactory)
            com.seldeza.seldeza.insights.TopicProficienciesFragment::class.java -> com.seldeza.seldeza.insights.TopicProficienciesFragment(skillDetailsViewModelFactory)
            com.seldeza.seldeza.insights.TopicDetailsFragment::class.java -> com.seldeza.seldeza.insights.TopicDetailsFragment(skillDetailsViewModelFactory)
            com.seldeza.seldeza.insights.SyllabusSelectionFragment::class.java -> com.seldeza.seldeza.insights.SyllabusSelectionFragment(skillDetailsViewModelFactory)
            com.seldeza.seldeza.insights.LevelSelectionActionSheet::class.java -> com.seldeza.seldeza.insights.LevelSelectionActionSheet(skillDetailsViewModelFactory)
            com.seldeza.seldeza.insights.SyllabusSelectionActionSheet::class.java -> com.seldeza.seldeza.insights.SyllabusSelectionActionSheet(skillDetailsViewModelFactory)
            com.seldeza.seldeza.insights.SkillDetailsFragment::class.java -> com.seldeza.seldeza.insights.SkillDetailsFragment(insightsViewModelFactory)
            com.seldeza.seldeza.insights.AssignHomeWorkFragment::class.java -> com.seldeza.seldeza.insights.AssignHomeWorkFragment(insightsViewModelFactory)
            // notifications
            else -> super.instantiate(classLoader, className)
        }
    }
}

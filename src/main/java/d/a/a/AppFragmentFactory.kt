package d.a.a

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import com.seldeza.seldeza.home.HomeFragment
import com.seldeza.seldeza.insights.AssignHomeWorkFragment
import com.seldeza.seldeza.insights.HOTsTopicsFragment
import com.seldeza.seldeza.insights.LevelSelectionActionSheet
import com.seldeza.seldeza.insights.SkillDetailsFragment
import com.seldeza.seldeza.insights.SyllabusSelectionActionSheet
import com.seldeza.seldeza.insights.SyllabusSelectionFragment
import com.seldeza.seldeza.insights.TopicDetailsFragment
import com.seldeza.seldeza.insights.TopicProficienciesFragment
import com.seldeza.seldeza.insights.TopicsFragment

/** Creates the fragments and sheets that take constructor arguments, from the component's factories. */
class AppFragmentFactory(private val component: DaggerAppComponent) : FragmentFactory() {
    override fun instantiate(classLoader: ClassLoader, className: String): Fragment = with(component) {
        when (loadFragmentClass(classLoader, className)) {
            // sign-in
            // home
            HomeFragment::class.java -> HomeFragment(homeViewModelFactory)
            // activities
            // insights
            HOTsTopicsFragment::class.java -> HOTsTopicsFragment(skillDetailsViewModelFactory)
            TopicsFragment::class.java -> TopicsFragment(skillDetailsViewModelFactory)
            TopicProficienciesFragment::class.java -> TopicProficienciesFragment(skillDetailsViewModelFactory)
            TopicDetailsFragment::class.java -> TopicDetailsFragment(skillDetailsViewModelFactory)
            SyllabusSelectionFragment::class.java -> SyllabusSelectionFragment(skillDetailsViewModelFactory)
            LevelSelectionActionSheet::class.java -> LevelSelectionActionSheet(skillDetailsViewModelFactory)
            SyllabusSelectionActionSheet::class.java -> SyllabusSelectionActionSheet(skillDetailsViewModelFactory)
            SkillDetailsFragment::class.java -> SkillDetailsFragment(insightsViewModelFactory)
            AssignHomeWorkFragment::class.java -> AssignHomeWorkFragment(insightsViewModelFactory)
            // notifications
            else -> super.instantiate(classLoader, className)
        }
    }
}

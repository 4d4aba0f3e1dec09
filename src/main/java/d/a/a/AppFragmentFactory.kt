/*
 * Builds the app's fragments and sheets when a FragmentManager asks for them by class name,
 * passing each one the view model factory it needs from DaggerAppComponent. The with(component)
 * block lets those factory properties be read without qualification. Any class not listed falls
 * through to FragmentFactory's default, which calls a no-argument constructor.
 */
package d.a.a

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import com.seldeza.seldeza.activities.ActivitiesFragment
import com.seldeza.seldeza.activities.ActivityDetailFragment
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
import com.seldeza.seldeza.user.AuthFragment
import com.seldeza.seldeza.user.ChooseRelationshipFragment
import com.seldeza.seldeza.user.LinkKidFragment
import com.seldeza.seldeza.user.PlanSelectionFragment
import com.seldeza.seldeza.user.RegisterPhoneNumberFragment
import com.seldeza.seldeza.user.SignUpFragment

/** Creates the fragments and sheets that take constructor arguments, from the component's factories. */
class AppFragmentFactory(private val component: DaggerAppComponent) : FragmentFactory() {
    override fun instantiate(classLoader: ClassLoader, className: String): Fragment = with(component) {
        // loadFragmentClass turns the name into a Class, so each branch compares classes. A new
        // fragment with constructor arguments needs a branch here, or the default instantiate
        // fails for lack of a no-argument constructor.
        when (loadFragmentClass(classLoader, className)) {
            // sign-in
            AuthFragment::class.java -> AuthFragment(viewModelFactory)
            // Every sign-in screen takes the same viewModelFactory.
            ChooseRelationshipFragment::class.java -> ChooseRelationshipFragment(viewModelFactory)
            LinkKidFragment::class.java -> LinkKidFragment(viewModelFactory)
            RegisterPhoneNumberFragment::class.java -> RegisterPhoneNumberFragment(viewModelFactory)
            SignUpFragment::class.java -> SignUpFragment(viewModelFactory)
            PlanSelectionFragment::class.java -> PlanSelectionFragment(viewModelFactory)
            // home
            HomeFragment::class.java -> HomeFragment(homeViewModelFactory)
            // activities
            ActivitiesFragment::class.java -> ActivitiesFragment(activitiesViewModelFactory)
            // The detail screen takes activityViewModelFactory, while the list takes
            // activitiesViewModelFactory.
            ActivityDetailFragment::class.java -> ActivityDetailFragment(activityViewModelFactory)
            // insights
            HOTsTopicsFragment::class.java -> HOTsTopicsFragment(skillDetailsViewModelFactory)
            TopicsFragment::class.java -> TopicsFragment(skillDetailsViewModelFactory)
            // This also serves the pages that TopicsPageAdapter requests through topicsPage and
            // skillsPage.
            TopicProficienciesFragment::class.java -> TopicProficienciesFragment(skillDetailsViewModelFactory)
            TopicDetailsFragment::class.java -> TopicDetailsFragment(skillDetailsViewModelFactory)
            SyllabusSelectionFragment::class.java -> SyllabusSelectionFragment(skillDetailsViewModelFactory)
            // Both sheets take the same factory as the topic screens.
            LevelSelectionActionSheet::class.java -> LevelSelectionActionSheet(skillDetailsViewModelFactory)
            SyllabusSelectionActionSheet::class.java -> SyllabusSelectionActionSheet(skillDetailsViewModelFactory)
            // Skill details and homework assignment use insightsViewModelFactory instead of
            // skillDetailsViewModelFactory.
            SkillDetailsFragment::class.java -> SkillDetailsFragment(insightsViewModelFactory)
            AssignHomeWorkFragment::class.java -> AssignHomeWorkFragment(insightsViewModelFactory)
            // notifications
            com.seldeza.seldeza.notifications.NotificationsFragment::class.java ->
                com.seldeza.seldeza.notifications.NotificationsFragment(notificationsViewModelFactory)
            else -> super.instantiate(classLoader, className)
        }
    }
}

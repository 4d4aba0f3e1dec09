/*
 * Drives the Insights tab of MainActivity in Robolectric against the stub server: each test signs
 * in, opens the tab, clicks visible text, then polls until the UI or the server's JSON records
 * catch up. Helpers find the nav host's current destination, ViewPager2 pages by their fragment
 * tags, and the single open dialog-fragment sheet. Server data is changed through stub.server, and
 * swipe-to-refresh is triggered by calling the layout's private listener directly. Every test must
 * start with openInsights, directly or through openSkill, because that is where activity is set.
 */
package com.seldeza.seldeza.insights

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import app.common.core.model.skill.SkillProficiencies
import com.app.core.model.profile.relationship.RelationshipType
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.seldeza.seldeza.MainActivity
import com.seldeza.seldeza.R
import com.seldeza.seldeza.StubServerRule
import com.seldeza.seldeza.StubServerRule.Companion.waitFor
import d.a.a.a.InsightsViewModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDate

/** The Insights tab as a parent uses it, against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class InsightsTest {
    /**
     * The rule's server is the one the app reads and writes, so tests can edit its records (e.g.
     * renaming topic 3) and read back what the app saved.
     */
    @get:Rule
    val stub = StubServerRule()
    /**
     * Assigned only in openInsights; any helper used before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity

    /**
     * Sign-in comes before the activity is built, so MainActivity starts with a session for kidId;
     * selecting the bottom item then navigates to the HOTs topics screen.
     */
    private fun openInsights(kidId: Long = 11) {
        stub.signIn(kidId = kidId)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.tabs).selectedItemId = R.id.HOTsTopicsFragment
    }

    /**
     * The nav host's primaryNavigationFragment is the destination on screen; the !! fails the test
     * if none is set yet.
     */
    private fun current() = (activity.supportFragmentManager.findFragmentById(R.id.main_nav_fragment) as NavHostFragment)
        .childFragmentManager.primaryNavigationFragment!!

    private fun <T : View> view(id: Int) = current().requireView().findViewById<T>(id)

    /**
     * FragmentStateAdapter tags its pages "f" plus the item id, which with default ids is the
     * position, so page(1) is the second page; only pages already created are found.
     */
    private fun page(i: Int) = current().childFragmentManager.findFragmentByTag("f$i")!!.requireView()

    /**
     * single() throws unless exactly one DialogFragment is attached, so a sheet still open from an
     * earlier step makes the next lookup fail.
     */
    private fun sheet() = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single().dialog!!.window!!.decorView

    /**
     * Three 100 ms passes, 300 ms of virtual time in all, let work posted during one pass (such as
     * LiveData updates after a click) run in the next.
     */
    private fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    /**
     * Depth-first list of the view and all its descendants, each parent before its children.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Matches only shown TextViews whose whole text equals the argument; "Level" does not match
     * "Level 3".
     */
    private fun find(text: String, root: View = activity.window.decorView) =
        views(root).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == text }

    /**
     * root is a lambda so it is evaluated again on every poll, picking up a page or sheet that was
     * recreated between polls.
     */
    private fun waitForText(text: String, root: () -> View = { activity.window.decorView }): TextView {
        waitFor { idle(); find(text, root()) != null }
        return find(text, root())!!
    }

    private fun click(text: String, root: () -> View = { activity.window.decorView }) {
        var v: View = waitForText(text, root)
        // Labels inside rows are usually not clickable, so this climbs to the nearest clickable
        // ancestor, typically the row itself.
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        idle()
    }

    /**
     * Passes for subclasses of screen too, since it uses isInstance.
     */
    private fun waitUntil(screen: Class<*>) = waitFor { idle(); screen.isInstance(current()) }

    /**
     * Calling onRefresh directly runs the screen's refresh handler without a pull gesture, so the
     * layout never sets isRefreshing on its own; tests set it themselves when they need it.
     */
    private fun refresh(id: Int) = (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        .get(view<SwipeRefreshLayout>(id)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /**
     * The drawable resource the tab icon was inflated from, which tells the selected and
     * unselected icon variants apart.
     */
    private fun icon(tabs: TabLayout, i: Int) = shadowOf(tabs.getTabAt(i)!!.icon).createdFromResId

    /**
     * The server's kidInsights record for the child, where the app's level and syllabus choices
     * land.
     */
    private fun kid(id: Long) = stub.server.find("kidInsights", "kidId", id)!!

    /**
     * The first tap opens the topic list; for page 1 the High scores tab is chosen there, so the
     * topic is then tapped on that tab and its details open on it; the skill is tapped on the same
     * page.
     */
    private fun openSkill(page: Int, skill: String) {
        openInsights()
        click("Word problems")
        if (page == 1) click("High scores")
        click("Word problems") { page(page) }
        click(skill) { page(page) }
        waitUntil(SkillDetailsFragment::class.java)
    }

    @Test
    fun hotsTopicsListLevelSheetRefreshAndOpenTopic() {
        openInsights()
        waitForText("Patterns and puzzles")
        assertNull(find("Fractions"))
        // The caption must carry exactly one color span, starting where "SeldeZa Premium" begins
        // and using colorPremium.
        val caption = view<TextView>(R.id.caption2).text as Spanned
        val span = caption.getSpans(0, caption.length, ForegroundColorSpan::class.java).single()
        assertEquals(caption.indexOf("SeldeZa Premium"), caption.getSpanStart(span))
        assertEquals(activity.getColor(R.color.colorPremium), span.foregroundColor)

        click("Level")
        click("Level 3") { sheet() }
        // Waits for the app to write level 3 to the server before checking the screen.
        waitFor { kid(11).getInt("level") == 3 }
        waitForText("Level 3")
        assertNull(find("Patterns and puzzles"))
        // The close button goes Home, which the tab bar then marks; Insights opens again.
        view<View>(R.id.closeAction).performClick()
        val tabs = activity.findViewById<BottomNavigationView>(R.id.tabs)
        assertEquals(R.id.homeFragment, tabs.selectedItemId)
        tabs.selectedItemId = R.id.HOTsTopicsFragment
        waitUntil(HOTsTopicsFragment::class.java)

        // Renaming on the server and then refreshing shows the refresh reloads topics from the
        // server, not from a cache.
        stub.server.find("topics", "id", 3)!!.put("name", "Story problems")
        refresh(R.id.hotsRefresh)
        click("Story problems")
        assertTrue(current() is TopicsFragment)
        // The tapped topic's id reaches TopicsFragment as its topicId argument.
        assertEquals(3L, current().requireArguments().getLong("topicId"))

        // A child without a level is asked for one, and no other child's level shows.
        stub.server.array("links").put(JSONObject().put("adultId", 1).put("kidId", 13))
        activity.kidSelection.select(13, RelationshipType.Father)
        waitFor { idle(); activity.supportFragmentManager.fragments.any { it is DialogFragment } }
        assertNull(find("Level 3"))
        // The spinner is set by hand; the assertion after refresh shows the handler clears it even
        // for a child with no level.
        val pull = view<SwipeRefreshLayout>(R.id.hotsRefresh).apply { isRefreshing = true }
        refresh(R.id.hotsRefresh)
        assertFalse(pull.isRefreshing)
    }

    @Test
    fun topicsTabsFollowSelectionAndHighScoreModeRetitlesAndRefreshes() {
        openInsights()
        click("Word problems")
        waitForText("Measurement") { page(0) }
        val tabs = view<TabLayout>(R.id.proficienciesHighScoresTab)
        assertEquals(listOf("Proficiencies", "High scores"), (0..1).map { tabs.getTabAt(it)!!.text })
        assertEquals(R.drawable.ic_proficiencies_selected, icon(tabs, 0))
        // Selecting the second tab swaps both icons: the first to unselected, the second to
        // selected.
        tabs.getTabAt(1)!!.select()
        assertEquals(R.drawable.ic_proficiencies_unselected, icon(tabs, 0))
        assertEquals(R.drawable.ic_high_scores_selected, icon(tabs, 1))

        assertEquals(ViewPager2.ORIENTATION_HORIZONTAL, view<ViewPager2>(R.id.proficienciesHighScoresPager).orientation)

        click("Level")
        // High-score mode is switched on before the level is picked, so the title reads "Level 3
        // high scores".
        click("Show high-score grades") { sheet() }
        click("Level 3") { sheet() }
        waitForText("Level 3 high scores")
        // Level 3's topics have loaded before the server's data changes.
        waitFor { idle(); ViewModelProvider(activity)[SkillDetailsViewModel::class.java].highScoresRefreshingLiveData.value == false }
        assertNull(find("Level 2 high scores"))
        // Level 3's topic list on page 0 no longer has Level 2's "Measurement".
        assertNull(find("Measurement", page(0)))
        stub.server.find("topics", "id", 3)!!.put("name", "Story problems")
        refresh(R.id.topicsRefresh)
        waitForText("Story problems") { page(0) }
    }

    @Test
    fun topicDetailsOpensOnTheTappedTabAndItsSkillInTheCompactLayout() {
        // Page 1 is High scores, so the skill is opened from that tab.
        openSkill(1, "Two-step word problems")
        waitForText("High-score grade: A")
        // At w400dp the view-count control is absent from the layout.
        assertNull(view<View>(R.id.txtViewCount))
        view<View>(R.id.backButton).performClick()
        waitUntil(TopicDetailsFragment::class.java)
        val tabs = view<TabLayout>(R.id.tab)
        // Back returns to the tab the topic was opened on, and that tab shows its selected icon.
        assertEquals(1, tabs.selectedTabPosition)
        assertEquals(R.drawable.ic_high_scores_selected, icon(tabs, 1))
        // The tab the user chose stays after a skill and back.
        tabs.getTabAt(0)!!.select()
        click("Two-step word problems") { page(0) }
        view<View>(R.id.backButton).performClick()
        waitUntil(TopicDetailsFragment::class.java)
        assertEquals(0, view<TabLayout>(R.id.tab).selectedTabPosition)
        assertEquals("Word problems", view<TextView>(R.id.title).text.toString())
        view<View>(R.id.backButton).performClick()
        waitUntil(TopicsFragment::class.java)
    }

    @Test
    fun skillDetailsShowsLiveProficiencyQuestionAndBoundedViewCount() {
        openSkill(0, "Two-step word problems")
        waitForText("Proficiency 80% (Competent)")
        // The question is loaded into the WebView as HTML through loadDataWithBaseURL; this polls
        // until that data has the question text.
        waitFor { idle(); shadowOf(view<WebView>(R.id.webView)).lastLoadDataWithBaseURL?.data?.contains("Ali has") == true }
        val viewModel = ViewModelProvider(activity)[InsightsViewModel::class.java]
        assertEquals("SkillDetails", viewModel.screenTracker.currentScreen)

        // The label is the minus sign character, not a hyphen; find needs the exact text.
        click("−")
        waitForText("To view 0 times")
        // Twelve presses from 0 stop at 10, so the count is capped at 10.
        repeat(12) { click("+") }
        waitForText("To view 10 times")

        // Skill 105 is the one on screen; copying it with new values keeps its id, so saving
        // replaces its stored row.
        val skill = ViewModelProvider(activity)[SkillDetailsViewModel::class.java].topics.value!!.flatMap { it.skills }.first { it.skillId == 105L }
        val better = skill.copy(proficiency = 91f, proficiencyLevel = SkillProficiencies.Level.MASTERY)
        // The save runs on another thread and join() waits for it; the screen then updates from
        // stored data, with no server call or refresh.
        Thread { viewModel.repository.skillProficiencyDao.save(listOf(better)) }.apply { start() }.join()
        waitForText("Proficiency 91% (Mastery)")
    }

    @Test
    fun syllabusChildChoosesAnotherSyllabus() {
        // Child 12's record uses a syllabus-based topic list, shown under "Cambridge Primary
        // Mathematics".
        openInsights(12)
        waitForText("Cambridge Primary Mathematics")
        click("Logical reasoning")
        click("Syllabus")
        click("Choose another syllabus") { sheet() }
        waitUntil(SyllabusSelectionFragment::class.java)
        assertEquals("SyllabusSelection", ViewModelProvider(activity)[SkillDetailsViewModel::class.java].screenTracker.currentScreen)
        waitForText("Primary Mathematics (Singapore)").performClick()
        // One choice is checked at a time, before the server's reply too.
        assertEquals(1, views(view(R.id.syllabusList)).count { (it as? RadioButton)?.isChecked == true })
        // The tapped syllabus is saved to the server as syllabusId 1.
        waitFor { kid(12).getLong("syllabusId") == 1L }
        view<View>(R.id.backButton).performClick()
        waitUntil(TopicsFragment::class.java)
    }

    @Test
    fun assignHomeworkShowsServerErrorThenSavesPickedDate() {
        openSkill(0, "Two-step word problems")
        waitForText("Proficiency 80% (Competent)")
        click("Assign homework")
        waitUntil(AssignHomeWorkFragment::class.java)
        waitForText("Two-step word problems")
        val save = view<View>(R.id.save)
        // Save stays disabled until both details and a due date are entered.
        assertFalse(save.isEnabled)
        view<EditText>(R.id.details).setText("Worksheet 4")

        // DatePickerDialog months count from 0, so June is 5; hence monthValue - 1.
        fun pick(date: LocalDate) {
            view<View>(R.id.dueDate).performClick()
            val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
            dialog.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        // A date two days back is sent and rejected by the server, whose message is shown in an
        // alert.
        pick(LocalDate.now().minusDays(2))
        assertTrue(save.isEnabled)
        save.performClick()
        // The latest alert stops being the date picker once the server's error dialog has
        // appeared.
        waitFor { idle(); ShadowAlertDialog.getLatestAlertDialog() !is DatePickerDialog }
        val message = ShadowAlertDialog.getLatestAlertDialog().findViewById<TextView>(android.R.id.message).text
        assertEquals("The due date has passed.\nCheck the due date and try again.", message.toString())

        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        // June 10 of next year is always in the future, whatever the test's run date.
        val due = LocalDate.of(LocalDate.now().year + 1, 6, 10)
        pick(due)
        save.performClick()
        // The server record must carry both the picked date, in ISO form as LocalDate.toString
        // gives it, and the typed details.
        waitFor { idle(); stub.server.objects("homework").any { it.getString("dueDate") == due.toString() && it.getString("details") == "Worksheet 4" } }
        waitUntil(SkillDetailsFragment::class.java)
        assertEquals("Homework on Two-step word problems assigned.", ShadowToast.getTextOfLatestToast())
    }
}

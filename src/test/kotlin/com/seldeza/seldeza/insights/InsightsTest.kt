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
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.seldeza.seldeza.MainActivity
import com.seldeza.seldeza.R
import com.seldeza.seldeza.StubServerRule
import com.seldeza.seldeza.StubServerRule.Companion.waitFor
import d.a.a.a.InsightsViewModel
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
    @get:Rule
    val stub = StubServerRule()
    private lateinit var activity: MainActivity

    private fun openInsights(kidId: Long = 11) {
        stub.signIn(kidId = kidId)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.tabs).selectedItemId = R.id.HOTsTopicsFragment
    }

    private fun current(): Fragment =
        (activity.supportFragmentManager.findFragmentById(R.id.main_nav_fragment) as NavHostFragment).childFragmentManager.primaryNavigationFragment!!

    private fun page(i: Int) = current().childFragmentManager.findFragmentByTag("f$i")!!.requireView()

    private fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun roots() = listOf(activity.window.decorView) +
        activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().mapNotNull { it.dialog?.window?.decorView }

    private fun sheet() = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single().dialog!!.window!!.decorView

    private fun find(text: String, root: View? = null) = (root?.let(::listOf) ?: roots()).flatMap(::views)
        .filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == text }

    private fun waitForText(text: String, root: (() -> View)? = null): TextView {
        var found: TextView? = null
        waitFor { idle(); found = find(text, root?.invoke()); found != null }
        return found!!
    }

    private fun click(text: String, root: (() -> View)? = null) {
        var v: View = waitForText(text, root)
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        idle()
    }

    private fun refresh(id: Int) {
        val layout = current().requireView().findViewById<SwipeRefreshLayout>(id)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    private fun icon(tabs: TabLayout, i: Int) = shadowOf(tabs.getTabAt(i)!!.icon).createdFromResId

    private fun kid(id: Long) = stub.server.find("kidInsights", "kidId", id)!!

    private fun openSkill(page: Int, skill: String) {
        openInsights()
        click("Word problems")
        click("Word problems") { page(page) }
        click(skill) { page(page) }
        waitFor { idle(); current() is SkillDetailsFragment }
    }

    @Test
    fun hotsTopicsListLevelSheetRefreshAndOpenTopic() {
        openInsights()
        waitForText("Patterns and puzzles")
        waitForText("Word problems")
        assertNull(find("Fractions"))
        val caption = current().requireView().findViewById<TextView>(R.id.caption2).text as Spanned
        val span = caption.getSpans(0, caption.length, ForegroundColorSpan::class.java).single()
        assertEquals(caption.indexOf("SeldeZa Premium"), caption.getSpanStart(span))
        assertEquals(activity.getColor(R.color.colorPremium), span.foregroundColor)

        click("Level")
        click("Level 3") { sheet() }
        waitFor { kid(11).getInt("level") == 3 }
        waitForText("Level 3")
        assertNull(find("Patterns and puzzles"))

        stub.server.find("topics", "id", 3)!!.put("name", "Story problems")
        refresh(R.id.hotsRefresh)
        waitForText("Story problems")
        assertFalse(current().requireView().findViewById<SwipeRefreshLayout>(R.id.hotsRefresh).isRefreshing)
        click("Story problems")
        assertTrue(current() is TopicsFragment)
        assertEquals(3L, current().requireArguments().getLong("topicId"))
    }

    @Test
    fun topicsTabsFollowSelectionAndHighScoreModeRetitlesAndRefreshes() {
        openInsights()
        click("Word problems")
        waitForText("Level 2")
        waitForText("Measurement") { page(0) }
        val tabs = current().requireView().findViewById<TabLayout>(R.id.proficienciesHighScoresTab)
        assertEquals("Proficiencies", tabs.getTabAt(0)!!.text)
        assertEquals("High scores", tabs.getTabAt(1)!!.text)
        assertEquals(R.drawable.ic_proficiencies_selected, icon(tabs, 0))
        tabs.getTabAt(1)!!.select()
        idle()
        assertEquals(R.drawable.ic_proficiencies_unselected, icon(tabs, 0))
        assertEquals(R.drawable.ic_high_scores_selected, icon(tabs, 1))

        click("Level")
        waitForText("Show high-score grades").performClick()
        click("Level 2") { sheet() }
        waitForText("Level 2 high scores")
        stub.server.find("topics", "id", 4)!!.put("name", "Length and mass")
        refresh(R.id.topicsRefresh)
        waitForText("Length and mass") { page(0) }
    }

    @Test
    fun topicDetailsOpensOnTheTappedTabAndGoesBack() {
        openInsights()
        click("Word problems")
        click("High scores")
        click("Word problems") { page(1) }
        waitFor { idle(); current() is TopicDetailsFragment }
        waitForText("Two-step word problems") { page(1) }
        val tabs = current().requireView().findViewById<TabLayout>(R.id.tab)
        assertEquals(1, tabs.selectedTabPosition)
        assertEquals(R.drawable.ic_high_scores_selected, icon(tabs, 1))
        assertEquals("Proficiencies", tabs.getTabAt(0)!!.text)
        assertEquals("Word problems", current().requireView().findViewById<TextView>(R.id.title).text.toString())

        click("Two-step word problems") { page(1) }
        waitFor { idle(); current() is SkillDetailsFragment }
        waitForText("High-score grade: A")
        assertNull(current().requireView().findViewById<View>(R.id.txtViewCount))
        current().requireView().findViewById<View>(R.id.backButton).performClick()
        current().requireView().findViewById<View>(R.id.backButton).performClick()
        idle()
        assertTrue(current() is TopicsFragment)
    }

    @Test
    fun skillDetailsShowsLiveProficiencyQuestionAndBoundedViewCount() {
        openSkill(0, "Two-step word problems")
        waitForText("Proficiency 80% (Competent)")
        val webView = current().requireView().findViewById<WebView>(R.id.webView)
        waitFor { idle(); shadowOf(webView).lastLoadDataWithBaseURL?.data?.contains("Ali has 3 times") == true }
        val viewModel = ViewModelProvider(activity)[InsightsViewModel::class.java]
        assertEquals("SkillDetails", viewModel.screenTracker.current)

        click("−")
        waitForText("To view 0 times")
        repeat(12) { click("+") }
        waitForText("To view 10 times")

        val dao = viewModel.repository.skillProficiencyDao
        val row = ViewModelProvider(activity)[SkillDetailsViewModel::class.java].topics.value!!
            .flatMap { it.skills }.first { it.skillId == 105L }
        Thread { dao.save(listOf(row.copy(proficiency = 91f, proficiencyLevel = app.common.core.model.skill.SkillProficiencies.Level.MASTERY))) }
            .apply { start(); join() }
        waitForText("Proficiency 91% (Mastery)")
    }

    @Test
    fun syllabusChildChoosesAnotherSyllabus() {
        openInsights(12)
        waitForText("Cambridge Primary Mathematics")
        click("Logical reasoning")
        click("Syllabus")
        click("Choose another syllabus")
        waitFor { idle(); current() is SyllabusSelectionFragment }
        assertEquals("SyllabusSelection", ViewModelProvider(activity)[SkillDetailsViewModel::class.java].screenTracker.current)
        click("Primary Mathematics (Singapore)")
        waitFor { kid(12).getLong("syllabusId") == 1L }
        current().requireView().findViewById<View>(R.id.backButton).performClick()
        idle()
        assertTrue(current() is TopicsFragment)
    }

    @Test
    fun assignHomeworkShowsServerErrorThenSavesPickedDate() {
        openSkill(0, "Two-step word problems")
        waitForText("Proficiency 80% (Competent)")
        click("Assign homework")
        waitFor { idle(); current() is AssignHomeWorkFragment }
        waitForText("Two-step word problems")
        val save = current().requireView().findViewById<View>(R.id.save)
        assertFalse(save.isEnabled)
        current().requireView().findViewById<EditText>(R.id.details).setText("Worksheet 4")

        fun pick(date: LocalDate) {
            current().requireView().findViewById<View>(R.id.dueDate).performClick()
            val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
            dialog.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        pick(LocalDate.now().minusDays(2))
        assertTrue(save.isEnabled)
        save.performClick()
        waitFor { idle(); ShadowAlertDialog.getLatestAlertDialog() !is DatePickerDialog }
        val message = ShadowAlertDialog.getLatestAlertDialog().findViewById<TextView>(android.R.id.message).text
        assertEquals("The due date has passed.\nCheck the due date and try again.", message.toString())

        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        val due = LocalDate.of(LocalDate.now().year + 1, 6, 10)
        pick(due)
        save.performClick()
        waitFor { idle(); stub.server.objects("homework").any { it.getString("dueDate") == due.toString() && it.getString("details") == "Worksheet 4" } }
        waitFor { idle(); current() is SkillDetailsFragment }
        assertEquals("Homework on Two-step word problems assigned.", ShadowToast.getTextOfLatestToast())
    }

}

/*
 * Runs the Activities tab end to end with kid 11 selected and the stub server reset to its seed.
 * It covers the 14-row day list, pull-to-refresh, and the hourly reload of results added to the
 * stub's dailyResults. It also covers the daily, weekly and monthly aggregate pages, and the
 * detail pager opened from a tapped day. That day's breakdown is also read back from the Room
 * database. The helpers scroll rows into view and wait for view holders, because rows are bound
 * only after layout and data arrive from IO threads.
 */
package com.seldeza.seldeza.activities

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import app.shared.core.activities.ActivitiesPagerAdapter
import app.shared.core.activities.ActivityDetailFragmentArgs
import app.shared.core.activities.ActivityViewModel
import com.google.android.material.tabs.TabLayout
import com.seldeza.seldeza.MainActivity
import com.seldeza.seldeza.R
import com.seldeza.seldeza.SplashActivity
import com.seldeza.seldeza.StubServerRule
import com.seldeza.seldeza.StubServerRule.Companion.waitFor
import com.seldeza.seldeza.util.QuestionsGaugeView
import com.seldeza.seldeza.util.StarsView
import d.a.a.c.ActivitiesViewModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.LocalDate
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ActivitiesTest {
    @get:Rule
    val stub = StubServerRule()

    /**
     * Set by openActivitiesTab, which every test calls before using list or row.
     */
    private lateinit var main: MainActivity
    /**
     * Looked up on each use, because navigating away and back replaces the list view; it is null
     * while the tab's layout is not shown.
     */
    private val list get() = main.findViewById<RecyclerView>(R.id.bottom_list)
    /**
     * Today as an epoch day, so the row for i days ago stands for today - i.
     */
    private val today = LocalDate.now().toEpochDay().toInt()

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Scrolling first makes the list bind position i; the wait covers the layout pass that creates
     * the holder.
     */
    private fun row(i: Int): View {
        list.scrollToPosition(i)
        waitFor { list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** From the launcher, signed in with kid 11 selected, taps the Activities tab. */
    private fun openActivitiesTab() {
        stub.signIn()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        main.findViewById<View>(R.id.activitiesFragmentStart).performClick()
        // The adapter reaches 14 items only after the stub's results have loaded.
        waitFor { list?.adapter?.itemCount == 14 }
    }

    private fun addResult(daysAgo: Int, attempts: Int, correct: Int) {
        // Appends one result for kid 11 with a single item named Ratio; the rule's reset removes
        // it before the next test.
        stub.server.array("dailyResults").put(JSONObject("""{"kidId": 11, "daysAgo": $daysAgo, "items": [{"name": "Ratio", "attempts": $attempts, "correct": $correct}]}"""))
    }

    /** Taps the list's row [i]; returns the page the detail pager opens on. */
    private fun openDay(i: Int): View {
        row(i).performClick()
        waitFor { main.navController.currentDestination?.id == R.id.activityDetailFragment && main.findViewById<ViewPager2>(R.id.pager) != null }
        val pager = main.findViewById<ViewPager2>(R.id.pager)
        // ViewPager2's first child is its internal RecyclerView, and the current page's holder
        // exists only after layout.
        waitFor { (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem) != null }
        return (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)!!.itemView
    }

    @Test
    fun activitiesTabShowsTheDaysAndRefreshes() {
        openActivitiesTab()
        assertEquals("Today", text(row(0), R.id.summary_title))
        // Seeded figures: today has 4 questions with 4 correct, and two days ago has 27 with 22
        // correct.
        assertEquals("4 questions, 4 correct", text(row(0), R.id.summary_detail))
        assertEquals("27 questions, 22 correct", text(row(2), R.id.summary_detail))
        assertEquals("0 questions, 0 correct", text(row(3), R.id.summary_detail))
        assertEquals("Activities", ViewModelProvider(main).get(ActivitiesViewModel::class.java).analytics.currentScreen)

        // Pull to refresh. Robolectric draws no frames, so the spinner animation that ends a pull
        // in the listener's call never runs: call the listener the fragment set.
        addResult(0, 6, 3)
        val refresh = main.findViewById<SwipeRefreshLayout>(R.id.bottom_refresh)
        (refresh.javaClass.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The 4 and 4 already there plus the added 6 and 3 give 10 and 7. The wait also requires
        // the spinner to be off.
        waitFor { text(row(0), R.id.summary_detail) == "10 questions, 7 correct" && !refresh.isRefreshing }

        // An hour later the list reloads by itself.
        addResult(3, 5, 5)
        // Moving the main looper's clock an hour ahead runs the timed reload. Row 3 had 0
        // questions, so 5 and 5 can only come from a new fetch.
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS)
        waitFor { text(row(3), R.id.summary_detail) == "5 questions, 5 correct" }

        main.findViewById<View>(R.id.back_button).performClick()
        // The tab's back button returns to home rather than to an earlier page.
        assertEquals(R.id.homeFragment, main.navController.currentDestination!!.id)
    }

    @Test
    fun aggregateTabsShowDailyWeeklyAndMonthlyBars() {
        openActivitiesTab()
        val tabs = main.findViewById<TabLayout>(R.id.aggregates_tabs)
        val pager = main.findViewById<ViewPager2>(R.id.aggregates_pager)
        // Each triple holds the tab title, its number of bars, and the only label that marks the
        // current period.
        val expected = listOf(Triple("Daily", 7, "Today"), Triple("Weekly", 5, "This week"), Triple("Monthly", 6, "This month"))
        expected.forEachIndexed { i, (title, bars, current) ->
            assertEquals(title, tabs.getTabAt(i)!!.text)
            tabs.getTabAt(i)!!.view.performClick()
            // Clicking a tab moves the pager; idling the looper lets the page for that tab be laid
            // out.
            ShadowLooper.idleMainLooper()
            val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(i)!!.itemView as LinearLayout
            val cells = (0 until page.childCount).map { page.getChildAt(it) as AggregateCellView }
            assertEquals(bars, cells.size)
            // mapNotNull keeps only cells with a current label, so exactly one cell may carry one.
            assertEquals(listOf(current), cells.mapNotNull { it.currentText })
            // The last three daily bars run oldest to newest. Today's 4 matches row 0, and 27
            // matches row 2, two days ago.
            if (i == 0) assertEquals(listOf(27, 19, 4), cells.takeLast(3).map { it.number })
        }
    }

    @Test
    fun aTappedDayShowsItsBreakdownFromRoom() {
        openActivitiesTab()
        // Row 2 is the day two days ago, with 27 questions.
        val page = openDay(2)
        val breakdown = page.findViewById<LinearLayout>(R.id.breakdown)
        // The breakdown fills in after its data load, so the test waits for all 3 lines.
        waitFor { breakdown.childCount == 3 }
        assertEquals("Angles: 8 of 10 correct", (breakdown.getChildAt(0) as TextView).text.toString())
        // The gauge shows that day's 27 questions, matching the summary row.
        assertEquals(27, page.findViewById<QuestionsGaugeView>(R.id.questions_gauge).numQuestions)
        assertEquals(2, page.findViewById<StarsView>(R.id.stars).numStars)
        val db = ViewModelProvider(main).get(ActivityViewModel::class.java).activityDaos.db
        // The day column holds epoch days, so two days ago is today - 2; three rows for that day
        // show the breakdown was stored.
        db.openHelper.readableDatabase.query("SELECT name FROM activity_breakdown WHERE kid_id = 11 AND day = ${today - 2} ORDER BY position").use {
            assertEquals(3, it.count)
        }

        main.findViewById<View>(R.id.back_button).performClick()
        // Back from the detail returns to the tab's start destination.
        assertEquals(R.id.activitiesFragmentStart, main.navController.currentDestination!!.id)
    }

    @Test
    fun eachTappedSummaryOpensOnItsOwnDay() {
        openActivitiesTab()
        // Two different rows in turn, so a pager that kept its earlier page would fail the second
        // check.
        for (i in listOf(5, 1)) {
            openDay(i)
            val args = ActivityDetailFragmentArgs.fromBundle(main.navController.currentBackStackEntry!!.arguments!!)
            assertEquals(today - i, args.date)
            // Pages run oldest first, so i days ago is page DAYS - 1 - i and today is the last
            // page; row 1 gives DAYS - 2.
            assertEquals(ActivitiesPagerAdapter.DAYS - 1 - i, main.findViewById<ViewPager2>(R.id.pager).currentItem)
            main.onBackPressed()
            // Returning rebuilds the tab's layout, so the test waits until the list exists again.
            waitFor { list != null }
        }
    }
}

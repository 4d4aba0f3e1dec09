/*
 * Checks the size and drawing rules of the app's custom views without a screen. Each test builds a
 * view from an attribute set and then does one of two things. It may measure the view under chosen
 * MeasureSpec modes and compare the measured pair. Or it lays the view out and draws it into Rec,
 * which records rectangles, rounded tiles with their colours, and text instead of painting pixels.
 * Expected numbers are pixels at mdpi, where one dp is one pixel.
 */
package com.seldeza.seldeza

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.view.View.MeasureSpec.AT_MOST
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.UNSPECIFIED
import android.view.View.MeasureSpec.makeMeasureSpec
import app.common.core.model.skill.SkillProficiencies
import com.seldeza.seldeza.activities.AggregateCellView
import com.seldeza.seldeza.insights.ProgressBarView
import com.seldeza.seldeza.insights.SkillHighScoresView
import com.seldeza.seldeza.insights.SkillLevelsView
import com.seldeza.seldeza.util.QuestionsGaugeView
import com.seldeza.seldeza.util.StarsView
import d.a.a.j0.a0.SkillProficiency
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPaint

/** The rules the custom views compute, checked by measuring, laying out and drawing them (mdpi). */
@RunWith(RobolectricTestRunner::class)
class ViewsTest {
    /**
     * One application context serves every view built in this class.
     */
    private val ctx = RuntimeEnvironment.getApplication()

    /** Records what a view draws. */
    class Rec(w: Int, h: Int) : Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)) {
        val rects = mutableListOf<Rect>()
        val tiles = mutableListOf<Pair<RectF, Int>>()
        val texts = mutableListOf<String>()
        // A copy is kept, because a view can reuse one Rect for every draw call.
        override fun drawRect(r: Rect, paint: Paint) { rects += Rect(r) }
        // The paint colour is read at call time, because the same Paint can be recoloured before
        // the next tile.
        override fun drawRoundRect(r: RectF, rx: Float, ry: Float, paint: Paint) { tiles += RectF(r) to paint.color }
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text }
    }

    /** The legacy graphics mode measures no text: give text half its size per character, and its size in height. */
    @Implements(Paint::class)
    class TextBounds : ShadowPaint() {
        /**
         * Bounds span from -textSize up to 0 and half the text size per character across;
         * "1000000" at 12 px gives 42 by 12.
         */
        @Implementation
        fun getTextBounds(text: String, start: Int, end: Int, bounds: Rect) =
            bounds.set(0, -textSize.toInt(), ((end - start) * textSize / 2).toInt(), 0)
    }

    /**
     * Builds an AttributeSet from attribute id and string value pairs, the same form as values in
     * layout XML.
     */
    private fun attrs(vararg a: Pair<Int, String>) =
        Robolectric.buildAttributeSet().apply { a.forEach { addAttribute(it.first, it.second) } }.build()

    /**
     * Returns the measured width and height, so one assertion can compare both against a pair.
     */
    private fun View.measured(w: Int, wm: Int, h: Int, hm: Int): Pair<Int, Int> {
        measure(makeMeasureSpec(w, wm), makeMeasureSpec(h, hm))
        return measuredWidth to measuredHeight
    }

    /**
     * Lays the view out at w by h before drawing, so the view draws at that size.
     */
    private fun View.drawn(w: Int, h: Int) = Rec(w, h).also { layout(0, 0, w, h); draw(it) }

    /**
     * numStars is kept within 0..totalNumStars. Setting it to 9 gives 5, and -1 gives 0. Lowering
     * the total to 2 pulls 4 down to 2. A total of 0 ends as 1 with one star, so the total never
     * goes below 1.
     */
    @Test fun starsStayWithinTheTotal() {
        val stars = StarsView(ctx, attrs(R.attr.numStars to "5", R.attr.starSpacing to "4.5", R.attr.totalNumStars to "5"))
        assertEquals(5, stars.numStars)
        assertEquals(5, stars.totalNumStars)
        assertEquals(4.5f, stars.starSpacing)
        stars.numStars = 9
        assertEquals(5, stars.numStars)
        stars.numStars = -1
        assertEquals(0, stars.numStars)
        stars.numStars = 4
        stars.totalNumStars = 2
        assertEquals(2, stars.numStars)
        stars.totalNumStars = 0
        assertEquals(1 to 1, stars.totalNumStars to stars.numStars)
    }

    @Test fun skillLevelsWrapIntoColumnsThatFit() {
        // Tile 64x32, spacing 8, padding 26 (sides) and 13 (top, bottom).
        val view = SkillLevelsView(ctx, null)
        view.levels = ArrayList(List(7) { SkillProficiencies.Level.BEGINNING })
        // 332 minus 52 of padding leaves 280, and 4 tiles take 4*64+3*8 = 280, so 4 columns fit.
        // Seven tiles then need 2 rows: 26+2*32+8 = 98.
        assertEquals(332 to 98, view.measured(332, AT_MOST, 0, UNSPECIFIED))
        // One pixel less fits only 3 columns, 52+3*64+2*8 = 260 wide. That means 3 rows:
        // 26+3*32+2*8 = 138.
        assertEquals(260 to 138, view.measured(331, AT_MOST, 0, UNSPECIFIED))
        // EXACTLY keeps 400 even though only 4 columns (332 px) are used; the height is still 2
        // rows.
        assertEquals(400 to 98, view.measured(400, EXACTLY, 0, UNSPECIFIED))
        // An unspecified width puts all 7 in one row: 52+7*64+6*8 = 548. The AT_MOST height clips
        // 58 down to 45.
        assertEquals(548 to 45, view.measured(0, UNSPECIFIED, 45, AT_MOST))
        view.levels = arrayListOf(SkillProficiencies.Level.BEGINNING, SkillProficiencies.Level.MASTERY)
        // Two tiles in one row: 52+2*64+8 = 188 wide, 26+32 = 58 high.
        assertEquals(188 to 58, view.measured(400, AT_MOST, 0, UNSPECIFIED))
        // Narrower than one tile: one column.
        assertEquals(100 to 98, view.measured(100, EXACTLY, 0, UNSPECIFIED))
        // Each level draws two rounded rectangles, so 2 levels record 4 tiles.
        assertEquals(4, view.drawn(100, 98).tiles.size)
    }

    @Test fun skillLevelsSwapColoursOfTheAnimatedTile() {
        val view = SkillLevelsView(ctx, null)
        view.levels = arrayListOf(SkillProficiencies.Level.BEGINNING, SkillProficiencies.Level.MASTERY)
        // Halfway through tile 0's colour change: no caller in the app sets it yet.
        SkillLevelsView::class.java.getDeclaredField("itemColorChangeProgress").run { isAccessible = true; setFloat(view, 0.5f) }
        // At 116 px only 64 px remain inside the padding, so the tiles stack in one column.
        val tiles = view.drawn(116, 98).tiles
        // The second tile sits one tile height plus spacing lower: 13+32+8 = 53.
        assertEquals(listOf(26f, 13f, 26f, 53f), tiles.map { it.first }.distinct().flatMap { listOf(it.left, it.top) })
        val c = listOf(R.color.colorSkillBeginning, R.color.colorSkillBeginningSecondary,
            R.color.colorSkillMasterySecondary, R.color.colorSkillMastery).map { ctx.getColor(it) }
        // Tile 0, halfway through its change, draws its primary colour and then its secondary;
        // tile 1 draws its secondary and then its primary.
        assertEquals(c, tiles.map { it.second })
    }

    @Test fun highScoresWrapIntoColumnsThatFit() {
        // Item 48x72, spacing 12, line spacing 8, padding 10 (sides) and 15 (top, bottom).
        val view = SkillHighScoresView(ctx, attrs(R.attr.item_width to "48dp", R.attr.item_height to "72dp",
            R.attr.item_spacing to "12dp"))
        view.setLevels(ArrayList(List(9) { SkillProficiency.Level.A }))
        // 288 px inside the padding fit 5 items (5*48+4*12 = 288). Nine items make 2 lines:
        // 30+2*72+8 = 182.
        assertEquals(308 to 182, view.measured(308, AT_MOST, 0, UNSPECIFIED))
        // 307 fits 4 columns: 20+4*48+3*12 = 248. That makes 3 lines: 30+3*72+2*8 = 262.
        assertEquals(248 to 262, view.measured(307, AT_MOST, 0, UNSPECIFIED))
        // EXACTLY keeps 500 across; the AT_MOST height caps 2 lines (182) at 100.
        assertEquals(500 to 100, view.measured(500, EXACTLY, 100, AT_MOST))
        // Unbounded, the 9 items go in one line: 20+9*48+8*12 = 548 by 30+72 = 102.
        assertEquals(548 to 102, view.measured(0, UNSPECIFIED, 0, UNSPECIFIED))
        // 40 px inside the padding are narrower than one item, so there is one column of 9 lines:
        // 30+9*72+8*8 = 742.
        assertEquals(60 to 742, view.measured(60, EXACTLY, 0, UNSPECIFIED))
        // Each item draws one text.
        assertEquals(9, view.drawn(60, 742).texts.size)
    }

    @Test fun progressBarSegmentsFollowThePercentages() {
        val bar = ProgressBarView(ctx, attrs(R.attr.percentage1 to "0.5", R.attr.percentage2 to "0.25",
            R.attr.percentage4 to "0.25"))
        // Percentages 0.5, 0.25 and 0.25 of 200 px give 100, 50 and 50 px segments. Each segment's
        // right and bottom edges are one pixel inside the next segment. distinct() drops rects
        // that are drawn more than once.
        assertEquals(listOf(Rect(0, 0, 99, 19), Rect(100, 0, 149, 19), Rect(150, 0, 199, 19)),
            bar.drawn(200, 20).rects.distinct())
        bar.percentage1 = 0f
        // With the first share at 0, the two quarters start at x 0, and the last 100 px get no
        // segment.
        assertEquals(listOf(Rect(0, 0, 49, 19), Rect(50, 0, 99, 19)), bar.drawn(200, 20).rects.distinct())
    }

    @Test fun gaugeFitsItsShapeAndTurnsTheNeedle() {
        // The gauge art is 313x160; the arc runs from x 43 to x 270.
        val gauge = QuestionsGaugeView(ctx, null)
        // Both bounds are AT_MOST, so the 313:160 shape fits inside them. Height is the limit
        // here: 100 high gives about 196 wide.
        assertEquals(196 to 100, gauge.measured(400, AT_MOST, 100, AT_MOST))
        // Here width is the limit: 300*160/313 is about 153.4, and it measures 154 high.
        assertEquals(300 to 154, gauge.measured(300, AT_MOST, 300, AT_MOST))
        // An exact width sets the height from the shape: 320*160/313, about 163.6, gives 164.
        assertEquals(320 to 164, gauge.measured(320, EXACTLY, 0, UNSPECIFIED))
        gauge.layout(0, 0, 313, 160)
        // The label follows the needle tip: x = 156.5 + 113.5 cos(angle), relative to the centre 156.5.
        for ((n, x) in listOf(0 to -113.5f, 7 to -91.82f, 35 to 113.5f, 99 to 113.5f)) {
            gauge.numQuestions = n
            assertEquals(x, gauge.getChildAt(0).translationX, 0.01f)
        }
        // Wider than the gauge: the needle follows the centred art.
        gauge.layout(0, 0, 413, 160)
        // The offset is measured from the centre, so centring the art in a wider view leaves it at
        // 113.5 for 99 questions.
        assertEquals(113.5f, gauge.getChildAt(0).translationX, 0.01f)
    }

    @Test @Config(shadows = [TextBounds::class])
    fun aggregateBarGrowsWithPercentAndFitsItsNumber() {
        val cell = AggregateCellView(ctx)
        cell.number = 1000000
        // No bar rectangle is drawn before percent is set.
        assertEquals(emptyList<Rect>(), cell.drawn(60, 300).rects)
        // 20 px minimum plus the percent of the other 280 px.
        cell.percent = 50
        // 20+0.5*280 = 160 px high, so the bar runs from y 140 to the bottom row 299, and 5 px in
        // from each side of 60.
        assertEquals(listOf(Rect(5, 140, 54, 299)), cell.drawn(60, 300).rects)
        // A 22.8 px bar is lower than the 42 px wide number but higher than its 12 px.
        cell.percent = 1
        // Only the number is recorded as text, and the test checks it appears in full.
        assertEquals(listOf("1000000"), cell.drawn(60, 300).texts)
    }
}

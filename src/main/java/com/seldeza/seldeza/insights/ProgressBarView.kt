/*
 * Draws up to four colored segments side by side, left to right, inside a rounded, outlined
 * background, with each segment having a fill and a one-pixel outline. Each percentage is a
 * fraction of the view's width, and setting one rebuilds every segment rectangle through
 * layoutBars; onSizeChanged reshapes the background and rebuilds them again. Colors come from XML
 * attributes with resource defaults. Changing any color, or tintAlpha, blends it toward
 * ANIMATION_TINT_COLOR into the drawable or the paints and then redraws. onDraw paints only the
 * segments whose computed width is above zero.
 */
package com.seldeza.seldeza.insights

import android.animation.Animator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

import com.seldeza.seldeza.R

import kotlin.math.max
import kotlin.properties.Delegates

import androidx.collection.ArraySet

class ProgressBarView(
    context: Context,
    attrs: AttributeSet?
) : View(context, attrs, 0) {

    /**
     * Set by layoutBars; false when a segment's pixel width rounds down to 0, which both skips
     * drawing it and drops its one-pixel gap from the offsets of later segments.
     */
    private var hasBar1: Boolean = false
    private var hasBar2: Boolean = false
    private var hasBar3: Boolean = false
    private var hasBar4: Boolean = false

    /**
     * The resource has to inflate to a GradientDrawable, because the cast and the non-null
     * assertion throw otherwise; its fill and stroke are recolored in place.
     */
    private val roundedBackground =
        ContextCompat.getDrawable(context, R.drawable.rounded_progress_bar)!!
                as GradientDrawable

    private var bar1Rect: Rect = Rect(0, 0, 0, 0)
    private var bar2Rect: Rect = Rect(0, 0, 0, 0)
    private var bar3Rect: Rect = Rect(0, 0, 0, 0)
    private var bar4Rect: Rect = Rect(0, 0, 0, 0)

    /**
     * 0 leaves every color as set; 1 blends each one toward the tint by the tint's own alpha. The
     * setter reapplies all ten blends before redrawing, so the background, fills and outlines stay
     * in step.
     */
    private var tintAlpha: Float = 0f
        set(value) {
            field = value
            updateBarTint()
            updateBorderTint()
            updateBar1Tint()
            updateBorder1Tint()
            updateBar2Tint()
            updateBorder2Tint()
            updateBar3Tint()
            updateBorder3Tint()
            updateBar4Tint()
            updateBorder4Tint()
            invalidate()
        }

    /**
     * A value of 0.25 on a 200 px wide view gives a 50 px segment. Values set before the first
     * layout see a width of 0, so the segments stay empty until onSizeChanged lays them out again.
     */
    var percentage1: Float by Delegates.observable(0f) { _, _, _ -> layoutBars() }
    var percentage2: Float by Delegates.observable(0f) { _, _, _ -> layoutBars() }
    var percentage3: Float by Delegates.observable(0f) { _, _, _ -> layoutBars() }
    var percentage4: Float by Delegates.observable(0f) { _, _, _ -> layoutBars() }

    /**
     * Kept as a float here and truncated to whole pixels when passed to setStroke.
     */
    private val borderWidth: Float = resources.getDimension(
        R.dimen.rounded_progress_bar_border_width
    )

    /**
     * These starting colors are overwritten by the tint updates, which run when the init block
     * assigns the color properties.
     */
    private val bar1FillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = context.getColor(R.color.colorSkillMastery)
    }
    private val bar1StrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = context.getColor(R.color.colorSkillMasterySecondary)
        // A one-pixel outline drawn along the edges of the segment rectangle, on top of its fill.
        strokeWidth = 1f
    }

    private val bar2FillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = context.getColor(R.color.colorSkillCompetent)
    }
    private val bar2StrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = context.getColor(R.color.colorSkillCompetentSecondary)
        strokeWidth = 1f
    }

    private val bar3FillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = context.getColor(R.color.colorSkillDeveloping)
    }
    private val bar3StrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = context.getColor(R.color.colorSkillDevelopingSecondary)
        strokeWidth = 1f
    }

    private val bar4FillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = context.getColor(R.color.colorSkillBeginning)
    }
    private val bar4StrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = context.getColor(R.color.colorSkillBeginningSecondary)
        strokeWidth = 1f
    }

    /**
     * Fills the rounded background drawable rather than a Paint, so it shows behind and between
     * the segments.
     */
    var barColor: Int by Delegates.observable(context.getColor(R.color.colorProgressBarDefault)) { _, _, _ ->
        updateBarTint()
        invalidate()
    }

    var borderColor: Int by Delegates.observable(context.getColor(R.color.colorProgressBarDefaultBorder)) { _, _, _ ->
        updateBorderTint()
        invalidate()
    }

    var bar1Color: Int by Delegates.observable(context.getColor(R.color.colorSkillMastery)) { _, _, _ ->
        updateBar1Tint()
        invalidate()
    }

    var border1Color: Int by Delegates.observable(context.getColor(R.color.colorSkillMasterySecondary)) { _, _, _ ->
        updateBorder1Tint()
        invalidate()
    }

    var bar2Color: Int by Delegates.observable(context.getColor(R.color.colorSkillCompetent)) { _, _, _ ->
        updateBar2Tint()
        invalidate()
    }

    var border2Color: Int by Delegates.observable(context.getColor(R.color.colorSkillCompetentSecondary)) { _, _, _ ->
        updateBorder2Tint()
        invalidate()
    }

    var bar3Color: Int by Delegates.observable(context.getColor(R.color.colorSkillDeveloping)) { _, _, _ ->
        updateBar3Tint()
        invalidate()
    }

    var border3Color: Int by Delegates.observable(context.getColor(R.color.colorSkillDevelopingSecondary)) { _, _, _ ->
        updateBorder3Tint()
        invalidate()
    }

    var bar4Color: Int by Delegates.observable(context.getColor(R.color.colorSkillBeginning)) { _, _, _ ->
        updateBar4Tint()
        invalidate()
    }

    var border4Color: Int by Delegates.observable(context.getColor(R.color.colorSkillBeginningSecondary)) { _, _, _ ->
        updateBorder4Tint()
        invalidate()
    }

    init {
        // Drawables loaded from the same resource share state, so mutating first keeps the later
        // setColor and setStroke calls from recoloring other views that use this resource.
        roundedBackground.mutate()
        background = roundedBackground
        // Clips the segments to the background's outline, so their square corners don't show past
        // the rounded ends.
        clipToOutline = true

        // Each assignment below fires its observer. The colors are blended and applied at once,
        // while the percentages run layoutBars against a width of 0 until the view is sized.
        val progressBarAttrs = context.obtainStyledAttributes(attrs, R.styleable.ProgressBarView)
        barColor = progressBarAttrs.getColor(
            R.styleable.ProgressBarView_barColor,
            context.getColor(R.color.colorProgressBarDefault)
        )
        borderColor = progressBarAttrs.getColor(
            R.styleable.ProgressBarView_borderColor,
            context.getColor(R.color.colorProgressBarDefaultBorder)
        )

        bar1Color = progressBarAttrs.getColor(
            R.styleable.ProgressBarView_bar1Color,
            context.getColor(R.color.colorSkillMastery)
        )
        border1Color = progressBarAttrs.getColor(
            R.styleable.ProgressBarView_border1Color,
            context.getColor(R.color.colorSkillMasterySecondary)
        )
        percentage1 = progressBarAttrs.getFloat(
            R.styleable.ProgressBarView_percentage1, 0f
        )

        bar2Color = progressBarAttrs.getColor(
            R.styleable.ProgressBarView_bar2Color,
            context.getColor(R.color.colorSkillCompetent)
        )
        border2Color = progressBarAttrs.getColor(
            R.styleable.ProgressBarView_border2Color,
            context.getColor(R.color.colorSkillCompetentSecondary)
        )
        percentage2 = progressBarAttrs.getFloat(
            R.styleable.ProgressBarView_percentage2, 0f
        )

        bar3Color = progressBarAttrs.getColor(
            R.styleable.ProgressBarView_bar3Color,
            context.getColor(R.color.colorSkillDeveloping)
        )
        border3Color = progressBarAttrs.getColor(
            R.styleable.ProgressBarView_border3Color,
            context.getColor(R.color.colorSkillDevelopingSecondary)
        )
        percentage3 = progressBarAttrs.getFloat(
            R.styleable.ProgressBarView_percentage3, 0f
        )

        bar4Color = progressBarAttrs.getColor(
            R.styleable.ProgressBarView_bar4Color,
            context.getColor(R.color.colorSkillBeginning)
        )
        border4Color = progressBarAttrs.getColor(
            R.styleable.ProgressBarView_border4Color,
            context.getColor(R.color.colorSkillBeginningSecondary)
        )
        percentage4 = progressBarAttrs.getFloat(
            R.styleable.ProgressBarView_percentage4, 0f
        )

        // The typed array has to be recycled only after every attribute has been read.
        progressBarAttrs.recycle()
    }

    // Colored translucent background for animation color
    private fun updateBorderTint() {
        val fullAlpha = (ANIMATION_TINT_COLOR shr 24 and 0xff)
        // The tint is built with alpha 0.2, which gives a fullAlpha of 51, so alpha equals
        // tintAlpha times 51/255. A tintAlpha of 1 therefore gives a blend ratio of 0.2, meaning
        // 80% own color and 20% tint, with the alpha channel blended too.
        val alpha = tintAlpha * fullAlpha / 255

        roundedBackground.setStroke(
            borderWidth.toInt(),
            ColorUtils.blendARGB(borderColor, ANIMATION_TINT_COLOR, alpha)
        )
    }

    private fun updateBarTint() {
        val fullAlpha = (ANIMATION_TINT_COLOR shr 24 and 0xff)
        val alpha = tintAlpha * fullAlpha / 255
        // The background's fill is the one color here not held in a Paint, so it is set on the
        // drawable directly.
        roundedBackground.setColor(
            ColorUtils.blendARGB(barColor, ANIMATION_TINT_COLOR, alpha)
        )
    }

    private fun updateBar1Tint() {
        val fullAlpha = (ANIMATION_TINT_COLOR shr 24 and 0xff)
        val alpha = tintAlpha * fullAlpha / 255
        // Recolors the paint only; the next draw uses the new color, and every caller invalidates
        // afterwards.
        bar1FillPaint.color = ColorUtils.blendARGB(bar1Color, ANIMATION_TINT_COLOR, alpha)
    }

    private fun updateBar2Tint() {
        val fullAlpha = (ANIMATION_TINT_COLOR shr 24 and 0xff)
        val alpha = tintAlpha * fullAlpha / 255
        bar2FillPaint.color = ColorUtils.blendARGB(bar2Color, ANIMATION_TINT_COLOR, alpha)
    }

    private fun updateBar3Tint() {
        val fullAlpha = (ANIMATION_TINT_COLOR shr 24 and 0xff)
        val alpha = tintAlpha * fullAlpha / 255
        bar3FillPaint.color = ColorUtils.blendARGB(bar3Color, ANIMATION_TINT_COLOR, alpha)
    }

    private fun updateBar4Tint() {
        val fullAlpha = (ANIMATION_TINT_COLOR shr 24 and 0xff)
        val alpha = tintAlpha * fullAlpha / 255
        bar4FillPaint.color = ColorUtils.blendARGB(bar4Color, ANIMATION_TINT_COLOR, alpha)
    }

    private fun updateBorder1Tint() {
        val fullAlpha = (ANIMATION_TINT_COLOR shr 24 and 0xff)
        val alpha = tintAlpha * fullAlpha / 255
        // Outline paints follow the same blend as the fills, using the matching border color.
        bar1StrokePaint.color = ColorUtils.blendARGB(border1Color, ANIMATION_TINT_COLOR, alpha)
    }

    private fun updateBorder2Tint() {
        val fullAlpha = (ANIMATION_TINT_COLOR shr 24 and 0xff)
        val alpha = tintAlpha * fullAlpha / 255
        bar2StrokePaint.color = ColorUtils.blendARGB(border2Color, ANIMATION_TINT_COLOR, alpha)
    }

    private fun updateBorder3Tint() {
        val fullAlpha = (ANIMATION_TINT_COLOR shr 24 and 0xff)
        val alpha = tintAlpha * fullAlpha / 255
        bar3StrokePaint.color = ColorUtils.blendARGB(border3Color, ANIMATION_TINT_COLOR, alpha)
    }

    private fun updateBorder4Tint() {
        val fullAlpha = (ANIMATION_TINT_COLOR shr 24 and 0xff)
        val alpha = tintAlpha * fullAlpha / 255
        bar4StrokePaint.color = ColorUtils.blendARGB(border4Color, ANIMATION_TINT_COLOR, alpha)
    }

    /**
     * Each segment is floor(width × percentage) pixels. Its rectangle is one pixel narrower, and
     * the next segment starts one pixel further on when the previous one exists. For a width of
     * 200 with 0.5 and 0.25, segment 1 spans 0 to 99 and segment 2 spans 100 to 149.
     */
    private fun layoutBars() {
        // The bottom is one pixel above the view's edge, so the bottom outline stays inside it;
        // max keeps it at 0 when the height is 0.
        val barBottom = max(0, (height - 1))


        val p1width = (width * percentage1).toInt()
        hasBar1 = p1width > 0
        // Removing the pixel here, and adding it back in the next segment's left offset, keeps
        // adjacent rectangles from sharing an edge.
        val p1width1 = max(0, (p1width - 1))
        bar1Rect = Rect(
            0,
            0,
            p1width1,
            barBottom
        )

        val p2width = (width * percentage2).toInt()
        hasBar2 = p2width > 0
        val p2width1 = max(0, (p2width - 1))
        bar2Rect = Rect(
            p1width1 + (if (hasBar1) 1 else 0),
            0,
            p1width1 + p2width1 + (if (hasBar1) 1 else 0),
            barBottom
        )

        val p3width = (width * percentage3).toInt()
        hasBar3 = p3width > 0
        val p3width1 = max(0, (p3width - 1))
        // Starts after both earlier segments and after the gap for each one that exists; with a
        // percentage of 0 the rectangle has zero width and hasBar3 stops it being drawn.
        bar3Rect = Rect(
            p1width1 + p2width1 + (if (hasBar1) 1 else 0) + (if (hasBar2) 1 else 0),
            0,
            p1width1 + p2width1 + p3width1 + (if (hasBar1) 1 else 0) + (if (hasBar2) 1 else 0),
            barBottom
        )

        val p4width = (width * percentage4).toInt()
        hasBar4 = p4width > 0
        val p4width1 = max(0, (p4width - 1))
        // The left edge sums the first three segment widths and their gaps, and the right edge
        // adds this segment's reduced width to the same offsets.
        bar4Rect = Rect(
            p1width1 + p2width1 + (if (hasBar1) 1 else 0) + (if (hasBar2) 1 else 0) + p3width1 + (if (hasBar3) 1 else 0),
            0,
            p1width1 + p2width1 + p3width1 + (if (hasBar1) 1 else 0) + (if (hasBar2) 1 else 0) + p4width1 + (if (hasBar3) 1 else 0),
            barBottom
        )


        // Needed because only the rectangles changed; nothing else would trigger a redraw.
        invalidate()
    }

    /**
     * The fill comes before the outline so the outline stays visible. Segments are drawn in order,
     * so a later one paints over an earlier one wherever they overlap.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas != null) {
            // Progress bar 1
            if (hasBar1) {
                canvas.drawRect(
                    bar1Rect,
                    bar1FillPaint
                )
                canvas.drawRect(
                    bar1Rect,
                    bar1StrokePaint
                )
            }

            // Progress bar 2
            if (hasBar2) {
                canvas.drawRect(
                    bar2Rect,
                    bar2FillPaint
                )
                canvas.drawRect(
                    bar2Rect,
                    bar2StrokePaint
                )
            }

            // Progress bar 3
            if (hasBar3) {
                canvas.drawRect(
                    bar3Rect,
                    bar3FillPaint
                )
                canvas.drawRect(
                    bar3Rect,
                    bar3StrokePaint
                )
            }

            // Progress bar 4
            if (hasBar4) {
                canvas.drawRect(
                    bar4Rect,
                    bar4FillPaint
                )
                canvas.drawRect(
                    bar4Rect,
                    bar4StrokePaint
                )
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // A corner radius of half the height makes both ends fully round; for a 24 px tall bar it
        // is 12.
        roundedBackground.cornerRadius = h * .5f
        roundedBackground.setSize(w, h)

        // Pixel widths depend on the new width, so the rectangles have to be rebuilt from the
        // stored fractions.
        layoutBars()
    }

    companion object {
        @JvmStatic
        val PROPERTY_PERCENTAGE1 = "PERCENTAGE1"
        @JvmStatic
        val PROPERTY_PERCENTAGE2 = "PERCENTAGE2"
        @JvmStatic
        val PROPERTY_PERCENTAGE3 = "PERCENTAGE3"
        @JvmStatic
        val PROPERTY_PERCENTAGE4 = "PERCENTAGE4"

        @JvmStatic
        @ColorInt
        val ANIMATION_TINT_COLOR = Color.argb(0.2f, 0f, 1f, 1f)
    }

    private val animators = ArraySet<Animator>()
}

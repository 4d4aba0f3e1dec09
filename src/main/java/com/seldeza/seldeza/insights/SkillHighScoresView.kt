/*
 * Draws a wrapping grid of skill-level badges, one for each entry in levels. Each badge is the
 * level's icon with a label and a 1-based position beneath it. Every size is read once in init,
 * from styled attributes with dimension resources as fallbacks. onMeasure and onDraw both derive
 * their column count from columnsFor, so the rows that are drawn match the rows that were
 * measured. Only setLevels changes the data, and it triggers both a redraw and a relayout.
 */
package com.seldeza.seldeza.insights

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.ArrayMap
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.seldeza.seldeza.R
import d.a.a.j0.a0.SkillProficiency
import kotlin.math.ceil

class SkillHighScoresView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet?
) : View(context, attributeSet, 0) {

    /**
     * These two rects are reused for every icon and label in onDraw, so drawing allocates no new
     * rects.
     */
    private val bounds = Rect(0, 0, 0, 0)
    private val textBounds = Rect(0, 0, 0, 0)
    /**
     * Padding on each side equals the extra size an item would gain if enlarged by this factor,
     * rounded up.
     */
    private val scale = 1.2f
    private val label = context.getString(R.string.skill)
    /**
     * A null list and an empty list both draw nothing and measure as zero columns.
     */
    private var levels : ArrayList<SkillProficiency.Level>? = null
    /**
     * Maps Level.value to its drawable. onDraw requires an entry for every level it is given.
     */
    private val icons = ArrayMap<Short, Drawable?>()
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = context.getColor(R.color.colorNormalText)
        typeface = resources.getFont(R.font.nunito_bold)
        textAlign = Paint.Align.CENTER
    }

    private val itemWidth: Int
    private val itemHeight: Int
    private val iconFrameHeight: Int
    private val itemSpacing: Int
    private val lineSpacing: Int
    private val horizontalPadding: Int
    private val verticalPadding: Int
    private val textSize: Int

    init {
        val attributes = context.obtainStyledAttributes(attributeSet, R.styleable.SkillHighScoresView)
        itemWidth = attributes.getDimensionPixelSize(
            R.styleable.SkillHighScoresView_item_width,
            resources.getDimensionPixelSize(R.dimen.skill_high_scores_view_item_width)
        )
        itemHeight = attributes.getDimensionPixelSize(
            R.styleable.SkillHighScoresView_item_height,
            resources.getDimensionPixelSize(R.dimen.skill_high_scores_view_item_height)
        )
        @Suppress("UNUSED_VARIABLE")
        val ignored = attributes.getDimensionPixelSize(
            R.styleable.SkillHighScoresView_icon_frame_width,
            resources.getDimensionPixelSize(R.dimen.skill_high_scores_view_icon_frame_width)
        )
        iconFrameHeight = attributes.getDimensionPixelSize(
            R.styleable.SkillHighScoresView_icon_frame_height,
            resources.getDimensionPixelSize(R.dimen.skill_high_scores_view_icon_frame_height)
        )
        itemSpacing = attributes.getDimensionPixelSize(
            R.styleable.SkillHighScoresView_item_spacing,
            resources.getDimensionPixelSize(R.dimen.skill_high_scores_view_item_spacing)
        )
        lineSpacing = attributes.getDimensionPixelSize(
            R.styleable.SkillHighScoresView_line_spacing,
            resources.getDimensionPixelSize(R.dimen.skill_high_scores_view_line_spacing)
        )
        textSize = attributes.getDimensionPixelSize(
            R.styleable.SkillHighScoresView_text_size,
            resources.getDimensionPixelSize(R.dimen.skill_high_scores_view_text_size)
        )
        textPaint.textSize = textSize.toFloat()
        attributes.recycle()
        horizontalPadding = ceil(1f * itemWidth * (scale-1)).toInt()
        verticalPadding = ceil(1f * itemHeight * (scale-1)).toInt()

        icons[SkillProficiency.Level.A.value] = ContextCompat.getDrawable(context, R.drawable.ic_high_score_a)
        icons[SkillProficiency.Level.B.value] = context.getDrawable(R.drawable.ic_high_score_b)
        icons[SkillProficiency.Level.C.value] = context.getDrawable(R.drawable.ic_high_score_c)
        icons[SkillProficiency.Level.D.value] = context.getDrawable(R.drawable.ic_high_score_d)
        icons[SkillProficiency.Level.INCOMPLETE.value] = context.getDrawable(R.drawable.ic_high_score_form)
    }

    /**
     * Rounds up, so a partly filled last row still counts; for example, 5 levels in 2 columns
     * gives 3 rows.
     */
    private fun rowsFor(columns: Int): Int {
        return ceil(1.0f * (levels?.size ?: 0) / columns).toInt()
    }

    private fun columnsFor(width: Int): Int {
        val rowWidth = width - 2 * horizontalPadding
        if (rowWidth >= itemWidth) {
            // n items need n-1 gaps, so adding one gap to the row width makes the division count
            // whole items. For example, a row width of 360 with items of 100 and gaps of 10 gives
            // 370 / 110 = 3 columns.
            return (rowWidth + itemSpacing) / (itemWidth + itemSpacing)
        } else {
            // A width narrower than one item still gets one column, which overflows it.
            return 1
        }
    }

    private fun measureWidth(columns: Int): Int {
        return if (columns > 0) {
            // Continuing that example with 20px padding, 3 columns measure 40 + 300 + 20 = 360.
            2 * horizontalPadding + columns * itemWidth + (columns - 1) * itemSpacing
        } else {
            0
        }
    }

    private fun measureHeight(rows : Int): Int {
        return if (rows > 0) {
            2 * verticalPadding + rows * itemHeight + (rows - 1) * lineSpacing
        } else {
            0
        }
    }

    /**
     * An unspecified width lays every level out in one row. An at-most width fits as many columns
     * as the space allows. An exact width keeps the given size but still uses the fitted column
     * count to decide how many rows are needed. Height follows the same rule in each case:
     * unspecified takes the desired height, at-most takes the smaller of desired and given, and
     * exactly takes the given height.
     */
    override fun onMeasure(widthMeasureSpec : Int, heightMeasureSpec : Int) {
        val measuredWidth: Int
        val measuredHeight: Int

        var widthMode = MeasureSpec.getMode(widthMeasureSpec)
        var widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        var heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val levelsSize = levels?.size ?: 0

        when (widthMode) {
            MeasureSpec.UNSPECIFIED -> {
                measuredWidth = measureWidth(levelsSize)
                val desiredHeight = measureHeight(1)
                measuredHeight = when (heightMode) {
                    MeasureSpec.UNSPECIFIED -> desiredHeight
                    MeasureSpec.AT_MOST -> Math.min(desiredHeight, heightSize)
                    MeasureSpec.EXACTLY -> heightSize
                    else -> 0
                }
            }
            MeasureSpec.AT_MOST -> {
                // Capping by the level count stops a short list from claiming unused columns; for
                // example, 2 levels in room for 3 columns measure the width of 2.
                val nColumns = Math.min(levelsSize, columnsFor(widthSize))
                measuredWidth = measureWidth(nColumns)
                val nRows = rowsFor(nColumns)
                val desiredHeight = measureHeight(nRows)
                measuredHeight = when (heightMode) {
                    MeasureSpec.UNSPECIFIED -> desiredHeight
                    MeasureSpec.AT_MOST -> Math.min(desiredHeight, heightSize)
                    MeasureSpec.EXACTLY -> heightSize
                    else -> 0
                }
            }
            MeasureSpec.EXACTLY  -> {
                val nColumns = Math.min(levelsSize, columnsFor(widthSize))
                val nRows = rowsFor(nColumns)
                val desiredHeight = measureHeight(nRows)
                measuredWidth = widthSize
                measuredHeight = when (heightMode) {
                    MeasureSpec.UNSPECIFIED -> desiredHeight
                    MeasureSpec.AT_MOST -> Math.min(desiredHeight, heightSize)
                    MeasureSpec.EXACTLY -> heightSize
                    else -> 0
                }
            }
            else -> {
                measuredWidth = 0
                measuredHeight = 0
            }
        }

        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The column count depends on width, so any size change must trigger a redraw.
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) return
        levels?.let {
            if (it.isEmpty()) return
            // levels is non-empty here, and columnsFor never returns less than 1, so the modulo
            // and division below are safe from zero.
            val nColumns = columnsFor(width)

            for ((i, level) in it.withIndex()) {

                val column = i % nColumns
                val row = i / nColumns
                val left = horizontalPadding + column * (itemWidth + itemSpacing)
                val top = verticalPadding + row * (itemHeight + lineSpacing)
                val centerX = left + 0.5f * itemWidth
                // The icon is centred in the icon frame at the top of the item, while the label is
                // placed relative to the item's bottom.
                val centerY = top + 0.5f * iconFrameHeight

                icons[level.value]!!.let {
                    val w = it.intrinsicWidth.toFloat()
                    val h = it.intrinsicHeight.toFloat()
                    val left = centerX - 0.5f * w
                    val top = centerY - 0.5f * h
                    // The right and bottom edges are set to left + w - 1 and top + h - 1.
                    bounds.set(left.toInt(), top.toInt(), (left + w - 1f).toInt(), (top + h - 1f).toInt())
                    it.bounds = bounds
                    it.draw(canvas)
                }

                // The number is the item's position in the list, starting at 1, not the level's
                // value.
                val string = "$label ${(i+1)}"
                textPaint.getTextBounds(string, 0, string.length, textBounds)

                // Because textAlign is CENTER, centerX is the middle of the text. The baseline
                // sits one text height above the item's bottom edge.
                canvas.drawText(
                    string,
                    centerX,
                    (top + itemHeight - textBounds.height()).toFloat(),
                    textPaint
                )
            }
        }
    }

    fun getLevels(): ArrayList<SkillProficiency.Level>? {
        return levels
    }

    fun setLevels(levels: ArrayList<SkillProficiency.Level>?) {
        // != compares the list contents, so passing an equal list does nothing. The view keeps the
        // caller's list instance rather than a copy.
        if (this.levels != levels) {
            this.levels = levels
            invalidate()
            // The layout must be redone as well as redrawn, because the list size drives both the
            // measured width and the row count.
            requestLayout()
        }
    }
}

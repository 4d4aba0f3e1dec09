/*
 * Draws a grid of rounded tiles, one per entry in levels, each filled and outlined in colours
 * picked by its level and labelled with the skill string above its 1-based position. onMeasure and
 * onDraw both use computeColumns, so the column count chosen for the measured size is the one used
 * to place tiles. computeRows, computeWidth and computeHeight turn that column count back into
 * pixel sizes. Two progress fields animate one tile at a time: the integer part picks the tile,
 * and the fractional part drives either its scale or a swap of its two colours. Each write to a
 * progress field redraws the view, and the padding around the grid is sized from selectedScale so
 * a scaled tile has room at the edges.
 */
package com.seldeza.seldeza.insights

import android.animation.Animator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import androidx.core.graphics.ColorUtils
import com.seldeza.seldeza.R
import app.common.core.model.skill.SkillProficiencies
import androidx.collection.ArraySet
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

class SkillLevelsView(context: Context, attrs: AttributeSet?) : View(context, attrs, 0) {

    /**
     * The setter compares with equals, so assigning a list with the same contents does nothing,
     * and changing the current list in place neither redraws nor remeasures. A real change needs
     * both, because the tile count drives the measured size.
     */
    var levels: ArrayList<SkillProficiencies.Level>? = null
        set(value) {
            if (field != value) {
                field = value
                invalidate()
                requestLayout()
            }
        }

    /**
     * Tile size and gaps are in pixels, read from the layout attributes with dimension resources
     * as defaults, and are not changed after construction.
     */
    private var itemWidth: Int
    private var itemHeight: Int
    private var itemSpacing: Int
    private var lineSpacing: Int
    private var textSize: Int

    /**
     * Margin reserved on each side of the grid, set in init to (selectedScale - 1) times the tile
     * size rounded up, e.g. 40 for a 100 px tile at scale 1.4.
     */
    private var horizontalPadding: Int = 0
    private var verticalPadding: Int = 0

    private val selectedScale = 1.4f

    private val skillLabel = context.getString(R.string.skill)

    /**
     * The integer part is the index of the tile being resized and the fraction sets its scale in
     * onDraw, e.g. 2.5 gives tile 2 at 1 + 0.4 * (2 * 0.5) = 1.4. The starting value 0 leaves tile
     * 0 at scale 1.
     */
    private var itemResizeProgress = 0f
        private set(value) {
            field = value
            invalidate()
        }

    /**
     * The integer part picks the tile whose colours are blended, and twice the fraction is the
     * blend ratio, e.g. 3.25 mixes tile 3's two colours half and half.
     */
    private var itemColorChangeProgress = 0f
        private set (value) {
            field = value
            invalidate()
        }

    /**
     * Also used as the 1 dp stroke width and as the corner radius of every tile.
     */
    private val density: Float = resources.displayMetrics.density

    private val itemRect = RectF(0f, 0f, 0f, 0f)
    private val textBounds = Rect(0, 0, 0, 0)
    private val strokePaint: Paint
    private val fillPaint: Paint
    private val textPaint: TextPaint

    /**
     * Both maps are read with !! in onDraw, so a level without an entry here throws while drawing;
     * init fills both maps for five levels.
     */
    private val primaryColors = HashMap<SkillProficiencies.Level, Int>()
    private val secondaryColors = HashMap<SkillProficiencies.Level, Int>()

    private val animators = ArraySet<Animator>()

    init {
        strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        strokePaint.run {
            style = Paint.Style.STROKE
            strokeWidth = density
        }
        fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        fillPaint.run {
            style = Paint.Style.FILL
        }
        textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint.run {
            style = Paint.Style.FILL
            color = context.getColor(R.color.colorNormalText)
            typeface = resources.getFont(R.font.nunito_regular)
            textAlign = Paint.Align.CENTER
        }

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SkillLevelsView)
        itemWidth = typedArray.getDimensionPixelSize(R.styleable.SkillLevelsView_item_width,
            context.resources.getDimensionPixelSize(R.dimen.skill_levels_view_item_width))
        itemHeight = typedArray.getDimensionPixelSize(R.styleable.SkillLevelsView_item_height,
            context.resources.getDimensionPixelSize(R.dimen.skill_levels_view_item_height))
        itemSpacing = typedArray.getDimensionPixelSize(R.styleable.SkillLevelsView_item_spacing,
            context.resources.getDimensionPixelSize(R.dimen.skill_levels_view_item_spacing))
        lineSpacing = typedArray.getDimensionPixelSize(R.styleable.SkillLevelsView_line_spacing,
            context.resources.getDimensionPixelSize(R.dimen.skill_levels_view_line_spacing))
        textSize = typedArray.getDimensionPixelSize(R.styleable.SkillLevelsView_text_size,
            context.resources.getDimensionPixelSize(R.dimen.skill_levels_view_text_size))
        textPaint.textSize = textSize.toFloat()
        typedArray.recycle()

        horizontalPadding = ceil((selectedScale - 1) * itemWidth).toInt()
        verticalPadding = ceil((selectedScale - 1) * itemHeight).toInt()

        //colors
        primaryColors[SkillProficiencies.Level.INCOMPLETE] = context.getColor(R.color.colorSkillIncomplete)
        primaryColors[SkillProficiencies.Level.BEGINNING] = context.getColor(R.color.colorSkillBeginning)
        primaryColors[SkillProficiencies.Level.DEVELOPING] = context.getColor(R.color.colorSkillDeveloping)
        primaryColors[SkillProficiencies.Level.COMPETENT] = context.getColor(R.color.colorSkillCompetent)
        primaryColors[SkillProficiencies.Level.MASTERY] = context.getColor(R.color.colorSkillMastery)
        secondaryColors[SkillProficiencies.Level.INCOMPLETE] = context.getColor(R.color.colorSkillIncompleteSecondary)
        secondaryColors[SkillProficiencies.Level.BEGINNING] = context.getColor(R.color.colorSkillBeginningSecondary)
        secondaryColors[SkillProficiencies.Level.DEVELOPING] = context.getColor(R.color.colorSkillDevelopingSecondary)
        secondaryColors[SkillProficiencies.Level.COMPETENT] = context.getColor(R.color.colorSkillCompetentSecondary)
        secondaryColors[SkillProficiencies.Level.MASTERY] = context.getColor(R.color.colorSkillMasterySecondary)
    }

    /**
     * Stacks the rows with line spacing between them and adds vertical padding on both sides, e.g.
     * 2 rows of 100 px with 10 px spacing and 40 px padding give 290. Zero or negative rows give
     * 0.
     */
    fun computeHeight(rows: Int): Int {
        return if (rows > 0) {
            rows * itemHeight + (rows - 1) * lineSpacing + 2 * verticalPadding
        } else {
            0
        }
    }

    /**
     * Same shape as computeHeight across columns, e.g. 3 columns of 100 px with 10 px spacing and
     * 40 px padding give 400. Zero or negative columns give 0.
     */
    fun computeWidth(columns: Int): Int {
        return if (columns > 0) {
            columns * itemWidth + (columns - 1) * itemSpacing + 2 * horizontalPadding
        } else {
            0
        }
    }

    /**
     * Ceiling division of the tile count by columns, e.g. 7 tiles over 3 columns give 3 rows. With
     * no levels and 0 columns, 0 / 0f is NaN, which toInt turns into 0.
     */
    fun computeRows(columns: Int) = ceil(((levels?.size ?: 0) / columns.toFloat())).toInt()

    /**
     * n tiles need n*itemWidth + (n-1)*itemSpacing, so adding one spacing turns this into plain
     * floor division. For example, width 500, padding 40, tile 100, spacing 10 gives 430 / 110 = 3
     * columns, using 320 of the 420 available. A narrower width still gets one column.
     */
    fun computeColumns(width: Int): Int {
        val availableWidth = width - 2 * horizontalPadding
        return if (availableWidth >= itemWidth) {
            (availableWidth + itemSpacing) / (itemWidth + itemSpacing)
        } else {
            1
        }
    }

    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) {
            return
        }
        // Nothing is drawn while levels is null or empty.
        levels?.let { levels ->
            if (levels.isNotEmpty()) {
                val columns = computeColumns(width)

                val resizedElementIndex = floor(itemResizeProgress).toInt()
                val elementResizeProgress = itemResizeProgress - resizedElementIndex
                // A fraction of 0 gives scale 1, and the scale grows linearly with the fraction,
                // passing selectedScale at 0.5.
                val animatedScale = 1 + (selectedScale - 1) * (2 * elementResizeProgress)

                val swappedColorIndex = floor(itemColorChangeProgress).toInt()
                val swapProgress = 2 * (itemColorChangeProgress - swappedColorIndex)

                for (i in levels.indices) {
                    val line = i / columns
                    val column = i % columns
                    val left = horizontalPadding + column * (itemWidth + itemSpacing).toFloat()
                    val top = verticalPadding + line * (itemHeight + lineSpacing).toFloat()
                    val cx = left + 0.5f * itemWidth
                    val cy = top + 0.5f * itemHeight
                    // These locals shadow the View's width and height; from here on they hold this
                    // tile's drawn size.
                    var width = itemWidth.toFloat()
                    var height = itemHeight.toFloat()
                    // Reset for every tile, because the resized tile enlarges the shared text
                    // paint.
                    textPaint.textSize = textSize.toFloat()
                    if (i == resizedElementIndex) {
                        width *= animatedScale
                        height *= animatedScale
                        textPaint.textSize = textSize * animatedScale
                    }
                    // Scaling keeps the tile centred on its grid slot, so an enlarged tile grows
                    // into the spacing and padding around it.
                    val centeredLeft = cx - 0.5f * width
                    val centeredTop = cy - 0.5f * height
                    val right = centeredLeft + width - 1
                    val bottom = centeredTop + height - 1
                    itemRect.set(centeredLeft, centeredTop, right, bottom)
                    var secondaryColor = secondaryColors[levels[i]]!!
                    var primaryColor = primaryColors[levels[i]]!!
                    // Both colours move toward each other by the same ratio, so at ratio 1 they
                    // are fully swapped. The original secondary colour is read from the map again
                    // because secondaryColor has already been changed.
                    if (i == swappedColorIndex) {
                        secondaryColor = ColorUtils.blendARGB(secondaryColor, primaryColor, swapProgress)
                        primaryColor = ColorUtils.blendARGB(primaryColor, secondaryColors[levels[i]]!!, swapProgress)
                    }
                    strokePaint.color = secondaryColor
                    fillPaint.color = primaryColor

                    // Outline and fill use the same rectangle, and the fill is drawn after the
                    // outline.
                    canvas.drawRoundRect(itemRect, density, density, strokePaint)
                    canvas.drawRoundRect(itemRect, density, density, fillPaint)

                    // The label bounds are measured at the current text size, and their height
                    // also places the number text.
                    textPaint.getTextBounds(skillLabel, 0, skillLabel.length, textBounds)
                    // The label's baseline sits one label height plus 5 dp below the tile's top,
                    // and the number's baseline sits one label height above the tile's bottom.
                    canvas.drawText(skillLabel, cx, centeredTop + textBounds.height() + 5 * density, textPaint)

                    canvas.drawText("${i + 1}", cx, centeredTop + height - textBounds.height(), textPaint)
                }
            }
        }

    }

    /**
     * The width mode decides how many columns fit. The height then follows from the rows those
     * columns need and is bounded by the height mode.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        var widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        var heightSize = MeasureSpec.getSize(heightMeasureSpec)

        val maxColumns = levels?.size ?: 0
        when (widthMode) {
            // With no width limit, all tiles go on one row.
            MeasureSpec.UNSPECIFIED -> widthSize = maxColumns.let {
                computeWidth(it).also {
                    val height = computeHeight(1)
                    // A limited height is clamped to the computed one, an exact height is kept as
                    // given, and an unspecified height takes the computed one.
                    when(heightMode) {
                        MeasureSpec.AT_MOST -> heightSize = min(height, heightSize)
                        MeasureSpec.UNSPECIFIED -> heightSize = height
                        MeasureSpec.EXACTLY -> Unit
                        else -> heightSize = 0
                    }
                }
            }
            // Fits as many columns as the width allows, but no more than there are tiles, and
            // shrinks the width to them. For example, width 500 with 7 tiles (100 px tile, 10 px
            // spacing, 40 px padding) gives 3 columns, width 400 and 3 rows.
            MeasureSpec.AT_MOST -> widthSize = computeColumns(widthSize).let { columns ->
                min(columns, maxColumns).let { columns ->
                    computeWidth(columns).also {
                        val height = computeHeight(computeRows(columns))
                        when(heightMode) {
                            MeasureSpec.AT_MOST -> heightSize = min(height, heightSize)
                            MeasureSpec.UNSPECIFIED -> heightSize = height
                            MeasureSpec.EXACTLY -> Unit
                            else -> heightSize = 0
                        }
                    }
                }
            }
            // The given width is kept, and only the height follows from the columns that width
            // fits.
            MeasureSpec.EXACTLY -> computeColumns(widthSize).let { columns ->
                min(columns, maxColumns).also { columns ->
                    val height = computeHeight(computeRows(columns))
                    when(heightMode) {
                        MeasureSpec.AT_MOST -> heightSize = min(height, heightSize)
                        MeasureSpec.UNSPECIFIED -> heightSize = height
                        MeasureSpec.EXACTLY -> Unit
                        else -> heightSize = 0
                    }
                }
            }
            else -> widthSize = 0.also { heightSize = 0 }
        }

        setMeasuredDimension(widthSize, heightSize)

    }

    /**
     * Redraws because onDraw derives the column count from the current width.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        invalidate()
    }

    companion object {
        val PROPERTY_ITEM_RESIZE_PROGRESS = "ITEM_RESIZE_PROGRESS"
        val PROPERTY_ITEM_COLOR_CHANGE_PROGRESS = "ITEM_COLOR_CHANGE_PROGRESS"
    }

}

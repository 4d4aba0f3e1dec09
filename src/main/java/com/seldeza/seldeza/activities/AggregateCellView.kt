/*
 * Draws one cell of a bar chart: a bar rising from the bottom edge whose height grows with
 * percent, the number centred inside it, an optional date near the bottom and an optional label at
 * the bar top. The four public properties come from XML attributes read in init or are set in
 * code; each setter calls invalidate so onDraw repaints with the new value. Setting currentText
 * also switches the bar between the current and non-current colours. The Rect fields are created
 * once and refilled on every draw instead of being allocated inside onDraw.
 */
package com.seldeza.seldeza.activities

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.seldeza.seldeza.R

class AggregateCellView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttrs: Int = 0)
    : View(context, attrs, defStyleAttrs) {

    private val currentBarColor = context.getColor(R.color.colorBarBackgroundCurrent)
    private val nonCurrentBarColor = context.getColor(R.color.colorBarBackgroundNonCurrent)
    private val density: Float = resources.displayMetrics.density
    /**
     * In pixels; taken off both sides of the width. At density 2 this is 10px.
     */
    private val barMargin = BAR_HORIZONTAL_MARGIN_DP * density
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = nonCurrentBarColor
    }
    private val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = context.getColor(R.color.colorDarkText)
        textSize = resources.getDimension(R.dimen.activities_aggregate_number_text_size)
        typeface = resources.getFont(R.font.nunito_regular)
    }

    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = context.getColor(R.color.colorDarkText)
        textSize = resources.getDimension(R.dimen.activities_aggregate_current_label_text_size)
        typeface = resources.getFont(R.font.nunito_semi_bold)
    }

    private val barRect = Rect(0,0,0,0)
    private val numberBounds = Rect(0,0,0,0)
    private val dateBounds = Rect(0,0,0,0)
    private val labelBounds = Rect(0,0,0,0)

    var percent: Int = 0
        set(newValue) {
            field = newValue
            invalidate()
        }

    var number: Int = 0
        set(newValue) {
            field = newValue
            invalidate()
        }

    var currentText: String? = null
        set(newValue) {
            field = newValue
            // A non-null label marks this cell as the current one, which alone decides the bar
            // colour.
            barPaint.color = if (newValue != null) currentBarColor else nonCurrentBarColor
            invalidate()
        }

    var dateText: String? = null
        set(newValue) {
            field = newValue
            invalidate()
        }

    init {
        // init must stay below barPaint, because the currentText setter writes barPaint.color
        // while the attributes are applied.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.AggregateCellView)
        currentText = typedArray.getString(R.styleable.AggregateCellView_point)
        percent = typedArray.getInt(R.styleable.AggregateCellView_percent, 0)
        number = typedArray.getInt(R.styleable.AggregateCellView_number, 0)
        dateText = typedArray.getString(R.styleable.AggregateCellView_date)
        typedArray.recycle()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Local copies of the mutable properties let the null checks below smart-cast.
        val dateText = dateText
        val currentText = currentText

        // Converted from dp to pixels, for example 50dp at density 2 gives 100px when a date is
        // shown.
        val minHeight = (if (dateText != null) MIN_HEIGHT_DP_WITH_DATE else MIN_HEIGHT_DP_WITHOUT_DATE) * density

        // Grows linearly from minHeight to the full height, for example height 300, minHeight 100
        // and percent 50 give 100 + 200 * 0.5 = 200px.
        val barHeight = minHeight + (height - minHeight) * 0.01f * percent
        val barLeft = barMargin.toInt()
        // With width 100 and a 10px margin, barLeft is 10, barRight is 89 and barWidth is 79.
        val barRight = (width - barMargin - 1).toInt()
        val barWidth = barRight - barLeft
        // When this is false nothing at all is drawn, not even the date or label; a percent above
        // 100 makes barHeight exceed height and fails here.
        val isBar = percent > 0 && barRight > barLeft && barHeight <= height
        val numberText = number.toString()

        if (isBar && canvas != null) {
            // The bar is anchored to the canvas bottom row, canvas.height - 1, and its top is
            // barHeight above the canvas height.
            barRect.set(barLeft, (canvas.height.toFloat() - barHeight).toInt(), barRight, canvas.height - 1)
            canvas.drawRect(barRect, barPaint)
            numberPaint.getTextBounds(numberText, 0, numberText.length, numberBounds)
            // The number is centred on the bar and skipped when the bar is narrower or lower than
            // the text.
            if (barWidth >= numberBounds.width() && barHeight >= numberBounds.height()) {
                canvas.drawText(
                    numberText,
                    barRect.exactCenterX() - numberBounds.exactCenterX(),
                    barRect.exactCenterY() - numberBounds.exactCenterY(),
                    numberPaint)
            }

            // Measured and drawn with numberPaint, so the date shares the number's size and font,
            // placed near the bottom of the bar and centred on it.
            if (dateText?.isNotEmpty() == true) {
                numberPaint.getTextBounds(dateText, 0, dateText.length, dateBounds)
                canvas.drawText(
                    dateText,
                    barRect.exactCenterX() - dateBounds.exactCenterX(),
                    canvas.height - dateBounds.height() + 5 * density,
                    numberPaint
                )
            }

            if (currentText?.isNotEmpty() == true) {
                labelPaint.getTextBounds(currentText, 0, currentText.length, labelBounds)
                // The space above the bar is canvas.height - barHeight; for example, 300 - 200 =
                // 100px, minus 5, beats a 30px label, so the label goes above the bar. Otherwise
                // the baseline drops by -labelBounds.top so the text sits just inside the bar's
                // top edge.
                if (canvas.height - barHeight - 5f > labelBounds.height()) {
                    // Place on top of bar
                    canvas.drawText(
                        currentText,
                        barRect.exactCenterX() - labelBounds.exactCenterX(),
                        barRect.top - labelBounds.height() + 5f * density,
                        labelPaint
                    )
                } else {
                    canvas.drawText(
                        currentText,
                        barRect.exactCenterX() - labelBounds.exactCenterX(),
                        barRect.top - labelBounds.top + 5f * density,
                        labelPaint
                    )
                }
            }
        }
    }

    companion object {
        /**
         * All three are in dp and are multiplied by density wherever they are used.
         */
        val BAR_HORIZONTAL_MARGIN_DP = 5
        val MIN_HEIGHT_DP_WITH_DATE = 50
        val MIN_HEIGHT_DP_WITHOUT_DATE = 20
    }
}

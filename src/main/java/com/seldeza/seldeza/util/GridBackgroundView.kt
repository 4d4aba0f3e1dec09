/*
 * Draws a grid of evenly spaced horizontal and vertical lines over a transparent background. Each
 * of the three public properties redraws the view when it is set, and onDraw works out the spacing
 * from the current size on every pass.
 */
package com.seldeza.seldeza.util

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.seldeza.seldeza.R
import androidx.core.content.ContextCompat

class GridBackgroundView (context: Context, attrs: AttributeSet?) : View(context, attrs, 0) {
    private val paint = Paint()

    var lineColor = ContextCompat.getColor(context, R.color.colorGridLine)
        set(lineColor) {
            field = lineColor
            invalidate()
        }

    var numberHorizontal = 4
        set(numberHorizontal) {
            field = numberHorizontal
            invalidate()
        }

    var numberVertical = 6
        set(numberVertical) {
            field = numberVertical
            invalidate()
        }

    init {
        setBackgroundColor(Color.TRANSPARENT)
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas?) {
        canvas ?: return

        paint.color = lineColor

        // Dividing by count + 1 gives the interior lines plus the top edge. For example, height
        // 500 with 4 gives a step of 100 and lines at 0, 100, 200, 300 and 400.
        val hStep = height.toFloat() / (numberHorizontal + 1)
        val vStep = width.toFloat() / (numberVertical + 1)

        var y = 0f
        for (h in 0..numberHorizontal) {
            canvas.drawLine(0f, y, width.toFloat(), y, paint)
            y+=hStep
        }
        // The far edge is drawn at height - 1 because the last pixel row inside the view is height
        // - 1.
        canvas.drawLine(0f, (height - 1).toFloat(), width.toFloat(), (height - 1).toFloat(), paint)
        var x = 0f
        for (v in 0..numberVertical) {
            canvas.drawLine(x,0f,  x, height.toFloat(), paint)
            x+=vStep
        }
        canvas.drawLine((width - 1).toFloat(), 0f, (width - 1).toFloat(), height.toFloat(), paint)
    }
}

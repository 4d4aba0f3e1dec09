/*
 * Draws a left-to-right row of totalNumStars star icons. The first numStars are gold and the rest
 * are gray, with starSpacing between them. Layout attributes supply the starting values. The
 * setters keep numStars within 0..totalNumStars and totalNumStars at one or more, and each setter
 * invalidates the view. onMeasure asks for the row's natural size, limited by the parent's
 * constraints.
 */
package com.seldeza.seldeza.util

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.seldeza.seldeza.R
import kotlin.math.max
import kotlin.math.min

class StarsView(context: Context, attrs: AttributeSet?) : View(context, attrs, 0) {
    /**
     * mutate gives each drawable its own state instead of sharing constant state with other
     * drawables from the same resource.
     */
    private val goldStarDrawable = context.getDrawable(R.drawable.ic_gold_star)!!.apply { mutate() }
    private val grayStarDrawable = context.getDrawable(R.drawable.ic_gray_star)!!.apply { mutate() }

    private val bounds = Rect(0 ,0 ,0 ,0)

    var numStars = 0
        set(numStars) {
            // With a total of 3, setting 5 stores 3 and setting -1 stores 0.
            field = Math.min(Math.max(0, numStars), totalNumStars)
            invalidate()
        }

    var starSpacing = 0f
        set(starSpacing) {
            field = starSpacing
            invalidate()
        }

    var totalNumStars = DEFAULT_TOTAL_NUM_STARS
        set(totalNumStars) {
            field = Math.max(1, totalNumStars)
            // Shrinking the total clamps the count again, so 3 stars with a new total of 2 become
            // 2.
            numStars = Math.min(numStars, field)
            invalidate()
        }

    companion object {
        @JvmStatic val DEFAULT_TOTAL_NUM_STARS = 3
    }

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.StarsView)

        // The total is read first, so numStars is clamped against it.
        totalNumStars = array.getInt(R.styleable.StarsView_totalNumStars, DEFAULT_TOTAL_NUM_STARS)
        numStars = array.getInt(R.styleable.StarsView_numStars, 0)
        // The attribute is read as a float. When it is absent, the default is a dimension in
        // pixels.
        starSpacing = array.getFloat(R.styleable.StarsView_starSpacing, resources.getDimension(R.dimen.stars_view_spacing))

        array.recycle()
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.let {
            var x = 0f
            for(i in 0 until totalNumStars) {
                // Both star kinds are bounded by the gold star's size.
                bounds.set(x.toInt(), 0, (x + goldStarDrawable.intrinsicWidth).toInt(), goldStarDrawable.intrinsicHeight)
                if(i < numStars) {
                    goldStarDrawable.bounds = bounds
                    goldStarDrawable.draw(it)
                    // Each step advances by the drawn star's own intrinsic width. A gray star is
                    // still placed in gold-sized bounds.
                    x = x + goldStarDrawable.intrinsicWidth + starSpacing
                } else {
                    grayStarDrawable.bounds = bounds
                    grayStarDrawable.draw(it)
                    x = x + grayStarDrawable.intrinsicWidth + starSpacing
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // For example, 20-pixel stars with spacing 4, a total of 3 and 1 gold star give 20 + 8 +
        // 40 = 68. The fraction is truncated.
        var w = (goldStarDrawable.intrinsicWidth * numStars + starSpacing * (totalNumStars - 1) + (totalNumStars - numStars) * grayStarDrawable.intrinsicWidth).toInt()
        var h = max(goldStarDrawable.intrinsicHeight, grayStarDrawable.intrinsicHeight)

        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)

        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        // An unspecified mode keeps the natural size.
        when (widthMode) {
            MeasureSpec.AT_MOST -> w = min(w, widthSize)
            MeasureSpec.EXACTLY -> w = widthSize
        }

        when (heightMode) {
            MeasureSpec.AT_MOST -> h = min(h, heightSize)
            MeasureSpec.EXACTLY -> h = heightSize
        }

        setMeasuredDimension(w, h)
    }
}

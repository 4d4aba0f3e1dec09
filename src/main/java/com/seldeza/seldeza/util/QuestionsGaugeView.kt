/*
 * Shows a semicircular gauge drawable with a rotating needle and a centred label child that reads
 * "N token". Setting numQuestions maps the count to an angle. The degree setter then calls
 * updateGeometry, which fits the gauge to the view, caches the scaled bounds, pivot and needle tip
 * in fields and invalidates. After that the label is rebuilt and moved near the needle tip.
 * onMeasure keeps the gauge's aspect ratio, and onSizeChanged recomputes the geometry because
 * every cached value depends on width and height. onDraw reads those fields to paint the gauge and
 * then the rotated needle.
 */
package com.seldeza.seldeza.util

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import app.ui.common.widget.CustomTextView
import app.ui.common.widget.CustomTypefaceSpan
import com.seldeza.seldeza.R
import androidx.core.content.res.ResourcesCompat
import androidx.collection.ArraySet
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

class QuestionsGaugeView (context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs, 0) {
    companion object {
        /**
         * Counts above this are capped, so the needle stops at its right-hand end.
         */
        @JvmStatic val MAX_NUM_QUESTIONS = 35

        @JvmStatic val PROPERTY_NUM_QUESTIONS = "NUM_QUESTIONS"

        @JvmStatic val PROPERTY_DEGREE = "DEGREE"
        /**
         * Arc endpoints and bottom margin are in dp, measured on the unscaled gauge drawable, and
         * are converted to pixels with the display density below.
         */
        @JvmStatic val CIRCLE_START_X = 43
        @JvmStatic val CIRCLE_END_X = 270
        @JvmStatic val MARGIN_BOTTOM = 2
    }

    private val gaugeDrawable = context.getDrawable(R.drawable.number_of_questions_gauge)!!
    private val emptyGaugeDrawable = context.getDrawable(R.drawable.number_of_questions_gauge_empty)!!
    private val pointerDrawable = context.getDrawable(R.drawable.ic_gauge_pointer)!!

    /**
     * Every scale factor in this class is relative to these intrinsic sizes.
     */
    private val gaugeIntrinsicWidth = gaugeDrawable.intrinsicWidth
    private val gaugeIntrinsicHeight = gaugeDrawable.intrinsicHeight
    private val pointerIntrinsicWidth = pointerDrawable.intrinsicWidth
    private val pointerIntrinsicHeight = pointerDrawable.intrinsicHeight

    private val density = context.resources.displayMetrics.density
    private val arcStartPx = CIRCLE_START_X * density
    private val arcEndPx = CIRCLE_END_X * density
    private val marginBottomPx = MARGIN_BOTTOM * density

    /**
     * Each assignment recomputes the whole geometry at once, so the needle tip coordinates always
     * match the current angle.
     */
    private var degree = 0f
        set(newDegree) {
            field = newDegree
            updateGeometry()
        }

    /**
     * Gravity centres this child, and positionNumberView then shifts it with translations.
     */
    private val numberTextView = CustomTextView(context)

    /**
     * The label shows the uncapped count even when the angle is capped, so 40 reads "40" while the
     * needle sits at 0 degrees.
     */
    var numQuestions = 0
        set(numQuestions) {
            field = numQuestions
            // The angle is set first so that pointerX and pointerY are up to date before
            // positionNumberView runs at the end of this setter.
            degree = angleForNumQuestions(numQuestions)

            val token = context.getString(R.string.activity_detail_qn)
            val txt = "$numQuestions $token"
            val spannableString = SpannableString(txt)
            val nunitoFont = ResourcesCompat.getFont(context, R.font.nunito_regular)
            val txtSize = resources.getDimensionPixelSize(R.dimen.activity_detail_question_banner_qn_text_size)
            spannableString.setSpan(CustomTypefaceSpan(nunitoFont), 0, txt.length, 0)
            spannableString.setSpan(AbsoluteSizeSpan(txtSize), 0, txt.length,0)
            spannableString.setSpan(StyleSpan(Typeface.BOLD), 0, txt.length, 0)

            // The number itself gets a heavier font and its own size
            val nunitoExtraBoldFont = ResourcesCompat.getFont(context, R.font.nunito_extra_bold)
            val numSize = resources.getDimensionPixelSize(R.dimen.activity_detail_question_banner_number_text_size)
            // The span length counts only the characters of the number, which includes a leading
            // minus sign when the number is negative.
            spannableString.setSpan(CustomTypefaceSpan(nunitoExtraBoldFont), 0, "$numQuestions".length,0)
            spannableString.setSpan(AbsoluteSizeSpan(numSize), 0, "$numQuestions".length,0)

            numberTextView.text = spannableString
            // The label's width changes with the text, so a new layout pass is requested.
            requestLayout()
            positionNumberView()
        }

    init {
        // A FrameLayout skips onDraw by default, and the gauge is painted there.
        setWillNotDraw(false)
        val params = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        addView(numberTextView, params)

        // Assigning through the setter builds the initial label and sets the angle to -180. At
        // this point the size is still zero, so fitSize returns (0, 0).
        numQuestions = 0
    }

    // Maps the question count to a needle angle from -180 (none) to 0 (maximum) degrees
    fun angleForNumQuestions(numQuestions : Int) : Float {
        // For example, 7 gives frac 0.2 and an angle of -144. Negative counts are not capped and
        // give angles below -180.
        val min = Math.min(numQuestions, MAX_NUM_QUESTIONS)
        val frac = min * 1.0f / MAX_NUM_QUESTIONS
        return (frac - 1) * 180
    }

    // Largest size with the gauge's aspect ratio that fits into w x h
    fun fitSize(w : Int, h : Int) : Pair<Int,Int> {
        if (w <= 0 || h <= 0)
            return Pair(0,0)
        // With a 300x160 gauge, a request of 600x400 gives wScale 2 and hScale 2.5. The smaller
        // scale wins, so the result is (600, 320). The derived side is rounded up.
        val wScale = w * 1.0f / gaugeIntrinsicWidth
        val hScale = h * 1.0f / gaugeIntrinsicHeight
        return if (wScale < hScale)
            Pair(w, ceil(gaugeIntrinsicHeight * wScale).toInt())
        else
            Pair(ceil(gaugeIntrinsicWidth * hScale).toInt(), h)
    }

    private val animators = ArraySet<Animator>()

    /**
     * The needle's rotation centre, in view pixels.
     */
    private var pivotX = 0f
    private var pivotY = 0f

    /**
     * Cached geometry in view pixels. Only updateGeometry writes these fields, and onDraw and
     * positionNumberView read them.
     */
    private var scale = 0f
    private var boundsLeft = 0
    private var boundsRight = 0
    private var boundsBottom = 0
    private var pointerLeft = 0
    private var pointerTop = 0
    private var pointerBottom = 0
    private val drawBounds = Rect(0,0,0,0)
    private var scaledArcEnd = 0
    private var scaledArcStart = 0
    private var scaledMarginBottom = 0f
    private var scaledPointerWidth = 0
    private var scaledPointerHeight = 0

    /**
     * The needle tip, which anchors the label.
     */
    private var pointerX = 0f
    private var pointerY = 0f

    fun positionNumberView() {
        // Gravity puts the label's centre at width / 2, so this places its centre at the tip's x.
        // Vertically it moves by the tip's offset from the pivot, then down by the label's height,
        // less the margin.
        numberTextView.translationX = pointerX - width * 0.5f
        numberTextView.translationY = pointerY - pivotY + numberTextView.measuredHeight - scaledMarginBottom
    }

    // Scales gauge and needle to the fitted size and computes the needle tip position
    fun updateGeometry() {
        val fit = fitSize(width, height)

        // The gauge is centred horizontally and aligned to the top. Right and bottom are inclusive
        // pixel indices. For example, a 700x320 view with a 300x160 gauge fits to 600x320, giving
        // left 50, right 649, bottom 319 and scale 2.
        boundsLeft = (width - fit.first)/2
        boundsRight = boundsLeft + fit.first - 1
        boundsBottom = fit.second - 1
        scale = fit.first * 1.0f / gaugeIntrinsicWidth
        scaledPointerWidth = ceil(pointerIntrinsicWidth * scale).toInt()
        scaledPointerHeight = ceil(pointerIntrinsicHeight * scale).toInt()
        scaledArcEnd = boundsLeft + ceil(arcEndPx * scale).toInt()
        scaledArcStart = boundsLeft + ceil(arcStartPx * scale ).toInt()
        scaledMarginBottom = marginBottomPx * scale
        // The pivot lies midway between the arc's start and end, both converted from dp, scaled
        // with the gauge and offset by its left edge.
        pivotX = 0.5f * (scaledArcEnd + scaledArcStart)
        // The pivot sits half a needle height above the bottom margin, so the needle's centre line
        // passes through it.
        pivotY = fit.second - 0.5f * scaledPointerHeight - scaledMarginBottom
        // At 0 degrees the needle lies horizontally with its right edge on the arc end. Rotation
        // about the pivot swings it through -90 (pointing up) to -180 (pointing left).
        pointerLeft = scaledArcEnd - scaledPointerWidth + 1
        pointerTop = fit.second - scaledPointerHeight
        pointerBottom = ceil(boundsBottom - scaledMarginBottom).toInt()
        // The radius is half the arc span, so the tip runs along the arc's circle. At -90 degrees,
        // cos is 0 and sin is -1, which puts the tip straight above the pivot at distance
        // pointerR.
        val pointerR = 0.5f * (arcEndPx - arcStartPx) * scale
        val angleRad = degree * Math.PI.toFloat() / 180f
        pointerX = (pointerR * cos(angleRad)) + pivotX
        pointerY = (pointerR * sin(angleRad)) + pivotY

        invalidate()
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas?) {
        canvas ?: return
        drawBounds.set(boundsLeft, 0, boundsRight, boundsBottom)
        // Counts of zero or less show the empty gauge artwork.
        val drawable = if (numQuestions > 0) gaugeDrawable else emptyGaugeDrawable
        drawable.bounds = drawBounds
        drawable.draw(canvas)
        // The canvas is rotated only around the needle and is rotated back afterwards, because the
        // label child is drawn on the same canvas after onDraw.
        canvas.rotate(degree, pivotX, pivotY)
        drawBounds.set(pointerLeft, pointerTop, scaledArcEnd, pointerBottom)
        pointerDrawable.bounds = drawBounds
        pointerDrawable.draw(canvas)
        canvas.rotate(-degree, pivotX, pivotY)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        var measuredW : Int
        var measuredH : Int

        // Each mode pair derives the missing side from the gauge's aspect ratio. For example,
        // exactly 600 wide with an unspecified height on a 300x160 gauge measures 600x320.
        when (widthMode) {
            MeasureSpec.EXACTLY -> {
                val wRatio = widthSize * 1.0f / gaugeIntrinsicWidth
                when (heightMode) {
                    MeasureSpec.EXACTLY -> {
                        measuredW = widthSize
                        measuredH = heightSize
                    }
                    MeasureSpec.UNSPECIFIED -> {
                        measuredW = widthSize
                        measuredH = ceil(wRatio * gaugeIntrinsicHeight).toInt()
                    }
                    MeasureSpec.AT_MOST -> {
                        measuredW = widthSize
                        measuredH = Math.min(heightSize, ceil(wRatio * gaugeIntrinsicHeight).toInt())
                    }
                    else -> {
                        measuredW = widthSize
                        measuredH = 0
                    }
                }
            }
            MeasureSpec.UNSPECIFIED -> {
                when (heightMode) {
                    MeasureSpec.EXACTLY -> {
                        val hRatio = heightSize * 1.0f / gaugeIntrinsicHeight
                        measuredH = heightSize
                        measuredW = ceil(hRatio * gaugeIntrinsicWidth).toInt()
                    }
                    MeasureSpec.UNSPECIFIED -> {
                        measuredW = gaugeIntrinsicWidth
                        measuredH = gaugeIntrinsicHeight
                    }
                    // An at-most height is used in full here, and the width follows from it.
                    MeasureSpec.AT_MOST -> {
                        val hRatio = heightSize * 1.0f / gaugeIntrinsicHeight
                        measuredW = ceil(hRatio * gaugeIntrinsicWidth).toInt()
                        measuredH = heightSize
                    }
                    else -> {
                        measuredW = 0
                        measuredH = 0
                    }
                }
            }
            MeasureSpec.AT_MOST -> {
                when (heightMode) {
                    MeasureSpec.EXACTLY -> {
                        val hRatio = heightSize * 1.0f / gaugeIntrinsicHeight
                        measuredW = Math.min(widthSize, ceil(hRatio * gaugeIntrinsicWidth).toInt())
                        measuredH = heightSize
                    }
                    // An at-most width is used in full here, and the height follows from it.
                    MeasureSpec.UNSPECIFIED -> {
                        val wRatio = widthSize * 1.0f / gaugeIntrinsicWidth
                        measuredW = widthSize
                        measuredH = ceil(wRatio * gaugeIntrinsicHeight).toInt()
                    }
                    MeasureSpec.AT_MOST -> {
                        val fit = fitSize(widthSize, heightSize)
                        measuredW = fit.first
                        measuredH = fit.second
                    }
                    else -> {
                        measuredW = 0
                        measuredH = 0
                    }
                }
            }
            else -> {
                measuredW = 0
                measuredH = 0
            }
        }

        setMeasuredDimension(measuredW, measuredH)

        // The label is limited to the gauge's measured size, so its measuredHeight is set before
        // layout calls onSizeChanged and positionNumberView.
        numberTextView.measure(
                MeasureSpec.makeMeasureSpec(measuredW, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(measuredH, MeasureSpec.AT_MOST))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The geometry is recomputed before the label is positioned, because positionNumberView
        // reads the new tip and pivot.
        updateGeometry()
        positionNumberView()
    }
}

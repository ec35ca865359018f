/*
 * A TextView that paints a filled wedge behind its text, growing clockwise from the top to a full
 * circle. It then fades the view out and calls the caller's callback once. startAnimation must run
 * after layout because it sizes the square arc bounds from the measured size. Each call then
 * rebuilds the sweep animator and replaces any running set. The sweep listener stores the angle
 * and invalidates, so onDraw repaints. Detaching cancels the set, which still delivers the
 * callback.
 */
package com.belvodex.kktv.ui.custom

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.TextView

class ArcLoadingView(context: Context, attrs: AttributeSet? = null, defStyleAttr:Int = 0) : TextView(context, attrs, defStyleAttr)
{

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet? = null) : this(context, attrs, 0)

//    ----------------------------------------------------
//    內部 Property
//    ----------------------------------------------------

    private val startAngle: Float = -90f
    private val sweepTotal: Float = 360f

    private var animatorSet: AnimatorSet? = null
    private var sweepAngle: Float = 0f

    private var arcBounds = RectF()
    private var arcPaint = Paint().apply {
        isAntiAlias = true
        color = Color.parseColor("#6a5c4a")
        style = Paint.Style.FILL
    }

    private var sweepAnimator: ValueAnimator? = null

//    ----------------------------------------------------
//    內部 Function
//    ----------------------------------------------------

    override fun onDraw(canvas: Canvas?)
    {
        // Nothing is drawn before measurement. The wedge is drawn before super, so the text is
        // painted on top.
        if (this.measuredWidth != 0) {
            canvas?.drawArc(arcBounds, startAngle, sweepAngle, true, arcPaint)
        }
        super.onDraw(canvas)
    }

//    ----------------------------------------------------
//    對外透通 Function
//    ----------------------------------------------------


    public fun startAnimation(sweepDuration: Long = 2500, fadeDuration: Long = 500, doOnEnd: ((view: TextView) -> Unit))
    {
        this.isClickable = false

        // The bounds form a square of side height flush with the right edge, for example width 300
        // and height 100 give left 200 and right 300.
        val l = (measuredWidth - measuredHeight).toFloat()
        val r = measuredHeight.toFloat() + l

        arcBounds = RectF(l, 0f, r, measuredHeight.toFloat())

        setupSweepAnimator(sweepDuration)

        // Listeners are removed before cancel, so cancelling a previous run does not fire its old
        // callback.
        animatorSet?.removeAllListeners();
        animatorSet?.cancel();

        animatorSet = AnimatorSet()
        animatorSet!!.apply {
            play(sweepAnimator).before(ObjectAnimator.ofFloat(this@ArcLoadingView, View.ALPHA, 1f, 0f).apply {
                    duration = fadeDuration
                })
            addListener(object : AnimatorListenerAdapter() {
                // Cancel reports both onAnimationCancel and onAnimationEnd, so this flag makes
                // sure doOnEnd runs only once.
                private var notified = false

                override fun onAnimationEnd(animation: Animator?) {
                    if (!notified) { notified = true; doOnEnd(this@ArcLoadingView) }
                }

                override fun onAnimationCancel(animation: Animator?) {
                    if (!notified) { notified = true; doOnEnd(this@ArcLoadingView) }
                }
            })

            start()
        }
    }

    private fun setupSweepAnimator(sweepDuration: Long) {
        // Detaches the old animator's listener so it can no longer change sweepAngle.
        sweepAnimator?.removeAllUpdateListeners()
        sweepAnimator = ValueAnimator.ofFloat(0f, sweepTotal).apply {
            addUpdateListener {
                sweepAngle = it.animatedValue as Float
                invalidate()
            }

            interpolator = LinearInterpolator()

            duration = sweepDuration;
        }
    }

    override fun onDetachedFromWindow()
    {
        super.onDetachedFromWindow()
        // The cancel triggers the set's listener, so doOnEnd still runs when the view leaves the
        // window mid-animation.
        animatorSet?.cancel()
    }

}

/*
 * Draws extra tick drawables on top of a seek bar's track. addTick and clearTicks each trigger a
 * redraw. onMeasure caches the track's start, its width and the view height. onDraw then maps each
 * tick's position from progress units onto that cached track, after the normal seek bar has been
 * drawn. Disabling the view hides the thumb by making it transparent.
 */
package com.belvodex.kktv.sharelibrary.ui.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar

class CustomTickSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatSeekBar(context, attrs, defStyleAttr) {
    /**
     * position uses the same units as progress. A width of -1 makes the tick as wide as its
     * drawable. visible picks the tick's height: the view's minimumHeight when true, the
     * drawable's own height when false.
     */
    class Tick(val position: Long, val drawable: Drawable, val width: Int, val visible: Boolean)

    private val ticks = ArrayList<Tick>()

    /**
     * Positions use integer Long arithmetic. With trackStart 20, trackWidth 1000 and max 100, a
     * tick at 25 with width 2 spans x 270 to 290.
     */
    private fun drawTicks(c: Canvas?) {
        //no tick without a canvas or if max is 0
        if (c == null || max == 0) {
            return
        }

        /**
         * The bounds are copied so that the offset below does not move the real thumb drawable.
         * The copy is shifted right by half its width before the overlap test.
         */
        val thumbBounds = Rect(thumb.bounds)
        thumbBounds.offset(thumbBounds.width() / 2, 0)

        for (tick in ticks) {
            //calculate tick x position by proportion
            val tickStart=(trackStart + tick.position * trackWidth / max)
            val tickEnd =(tickStart + tick.width * trackWidth / max)

            if (tick.visible && tick.width != -1) {
                //draw tick by seek bar tick height
                tick.drawable.setBounds(
                    tickStart.toInt(), (measuredHeight - minimumHeight) / 2, tickEnd.toInt(), (measuredHeight + minimumHeight) / 2)
            } else if (tick.visible && tick.width == -1) {
                //draw tick by own width and seek bar tick height
                tick.drawable.setBounds(
                    tickStart.toInt(), (measuredHeight - minimumHeight) / 2, tickStart.toInt() + tick.drawable.intrinsicWidth, (measuredHeight + minimumHeight) / 2)
            } else if (!tick.visible && tick.width == -1) {
                //draw tick by own width and height
                tick.drawable.setBounds(
                    tickStart.toInt(), (measuredHeight - tick.drawable.intrinsicHeight) / 2, tickStart.toInt() + tick.drawable.intrinsicWidth, (measuredHeight + tick.drawable.intrinsicHeight) / 2)
            } else if (!tick.visible && tick.width != -1) {
                //draw tick by own height
                tick.drawable.setBounds(
                    tickStart.toInt(), (measuredHeight - tick.drawable.intrinsicHeight) / 2, tickEnd.toInt(), (measuredHeight + tick.drawable.intrinsicHeight) / 2)
            }

            //don't draw tick on thumb
            if (thumbBounds.intersect(tick.drawable.bounds)) continue
            tick.drawable.draw(c)
        }
    }

    fun addTick(tick: Tick) {
        ticks.add(tick)
        invalidate()
    }

    fun clearTicks() {
        ticks.clear()
        invalidate()
    }

    override fun onDraw(c: Canvas?) {
        super.onDraw(c)
        drawTicks(c)
    }

    private var trackStart = 0
    private var trackWidth = 0
    private var measuredHeight = 0
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        trackStart = paddingStart
        // Track geometry is refreshed only here, so ticks drawn before the first measure use a
        // start and width of zero.
        trackWidth = measuredWidth - paddingStart - paddingEnd
        measuredHeight = getMeasuredHeight()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        if (enabled) {
            thumb.mutate().setAlpha(255)
        } else {
            thumb.mutate().setAlpha(0)
        }
    }
}

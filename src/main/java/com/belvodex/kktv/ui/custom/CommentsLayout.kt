/*
 * Lays out comment views in a wrapping flex layout, can hide the children past a set number of
 * lines, and draws floating "+1" or "-1" hints that rise and fade. setLineLimit stores the limit
 * and listener and asks for a layout pass. onMeasure then finds the last child that fits, hides
 * the rest and reports to the listener. showFloatingHint puts a paint and rect into textRects,
 * where its animators move and fade them. dispatchDraw paints each entry over the children until
 * the animation's end removes it.
 */
package com.belvodex.kktv.ui.custom

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.animation.LinearInterpolator
import com.google.android.flexbox.FlexboxLayout
import com.belvodex.kktv.R

/**
 * 用來顯示評論
 * 可以設定顯示幾行，並產生點擊特效
 */
class CommentsLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet?,
                                               defStyle: Int = 0)
    : FlexboxLayout(context, attrs, defStyle) {

    private val likeLabel: String = "+1"
    private val dislikeLabel: String = "-1"

    /**
     * One label is shared by all hints, so a new hint changes the text of any hint still
     * animating.
     */
    private var currentLabel = likeLabel
    /**
     * -1 means no line limit.
     */
    private var lineLimit = -1
    private var overflowListener: OverflowListener? = null

    interface OverflowListener {
        fun onOverflow(childrenCount: Int)
    }

    /**
     * Per child, the running width of its line up to and including that child; addView appends a
     * slot so indices line up with children.
     */
    private var childWidths = arrayListOf<Int>()
    /**
     * A negative value makes onMeasure recompute it.
     */
    private var lastShownIndex = -1
    /**
     * Each entry is one active hint: its paint carries the fading alpha, and the rect's left and
     * top give the text position.
     */
    private val textRects = mutableMapOf<Paint, Rect>()

    override fun addView(child: View?) {
        super.addView(child)
        childWidths.add(0)
        // A new child can change how lines wrap, so the visible range is recomputed.
        lastShownIndex = -1
    }

    /**
     * lastShownIndex is not reset here, so an index computed for an earlier limit stays until a
     * child is added.
     */
    fun setLineLimit(limit: Int, listener: OverflowListener) {
        this.lineLimit = limit
        this.overflowListener = listener
        requestLayout()
    }

    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
        if (!textRects.isEmpty()) {
            val iterator = textRects.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                val paint = entry.key
                val rect = entry.value
                // rect.top is the text baseline here, and right and bottom are not used.
                canvas?.drawText(currentLabel, rect.left.toFloat(), rect.top.toFloat(), paint)
            }
        }
    }

    fun showFloatingHint(view: View, like: Boolean) {
        val paint = Paint().apply {
            isAntiAlias = true
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10F, context.resources.displayMetrics)
            color = Color.parseColor("#f0486e")
            textAlign = Paint.Align.LEFT
        }

        currentLabel = if (like) likeLabel else dislikeLabel
        // 取得文字的大小
        val bounds = Rect()
        paint.getTextBounds(currentLabel, 0, currentLabel.length, bounds)
        // The parent must be a View, and its coordinates are used as positions inside this layout.
        val parent = view.parent as View
        // With a parent top of 100, a bottom of 160 and a text height of 12, this gives 130, so
        // the baseline starts at 118.
        val top = parent.top + ((parent.bottom - parent.top) / 2)
        val bottom = 0
        // Right-aligns the text inside the parent, leaving comment_text_padding to its right.
        val left = parent.right - bounds.width() - resources.getDimensionPixelOffset(R.dimen.comment_text_padding)
        val right = 0

        val rect = Rect(left, top - bounds.height(), right, bottom)
        textRects[paint] = rect

        val animationDuration = 1500L   // 所有動畫完成需要的時間
        val animatorSet = AnimatorSet()
        animatorSet.duration = animationDuration
        animatorSet.interpolator = LinearInterpolator()
        // Without this removal, dispatchDraw would keep drawing the hint after it fades.
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                textRects.remove(paint)
            }
        })
        // Raises the baseline by two text heights over 1.5 s, e.g. from 118 to 94, redrawing on
        // each frame.
        val topAnimator = ValueAnimator.ofInt(rect.top,
                rect.top - (bounds.height().times(2))).apply {
            addUpdateListener {
                rect.top = (it.animatedValue as Int)
                postInvalidateOnAnimation()
            }
        }
        val alphaAnimator = ValueAnimator.ofInt(255, 0).apply {
            addUpdateListener {
                paint.alpha = it.animatedValue as Int
            }
        }
        animatorSet.playTogether(topAnimator, alphaAnimator)
        animatorSet.start()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Applies only once a limit is set and the content fills at least that many lines.
        if (lineLimit != -1 && flexLines.size >= lineLimit) {
            // 限制顯示幾行
            if (childCount > flexLines[lineLimit - 1].itemCount) {
                // Starting from -1, the index adds each allowed line's item count, so after a line
                // it points at that line's last child; lines of 3 and 2 items give 2, then 4.
                if (lastShownIndex < 0) {
                    val maxWidth = measuredWidth - paddingLeft - paddingRight
                    var currentIndex = 0
                    for (i in 0 until lineLimit) {
                        lastShownIndex += flexLines[i].itemCount
                        val itemCount = flexLines[i].itemCount
                        var lineWidth = 0
                        for (j in 0 until itemCount) {
                            val child = getChildAt(currentIndex)
                            lineWidth += child.measuredWidth + (child.layoutParams as LayoutParams).marginLeft + (child.layoutParams as LayoutParams).marginRight
                            childWidths[currentIndex] = lineWidth
                            // On the last allowed line, the first child that pushes the running
                            // width past the inner width sets the index to the child before it.
                            // Later children then fail the check.
                            if (lastShownIndex >= currentIndex && i == lineLimit - 1) {
                                // 最後一行到達上限
                                if (lineWidth > maxWidth) {
                                    // 寬度超過最大值，再清除一個 childView
                                    lastShownIndex = currentIndex - 1
                                }
                            }
                            currentIndex++
                        }
                    }
                }
                // 隱藏超過限制顯示範圍的 view
                for (i in 0 until childCount) {
                    // Children past the index are GONE so they take no space; the others are set
                    // visible again in case an earlier pass hid them.
                    getChildAt(i)?.visibility = if (i > lastShownIndex) View.GONE else View.VISIBLE
                }
                if (lastShownIndex < childCount) {
                    // The listener receives the last shown index, not a count of hidden children.
                    overflowListener?.onOverflow(lastShownIndex)
                }
            }
        }
    }
}

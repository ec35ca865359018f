/*
 * Draws a chosen region of a bitmap scaled to cover the view, or a black fill when there is no
 * usable bitmap. setThumbnail stores the region and bitmap and requests a redraw, while onDraw
 * computes the destination rect once and reuses it on every later draw.
 */
package com.belvodex.kktv.sharelibrary.ui.custom

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

class ThumbnailView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : View(context, attrs, defStyle) {
    private var bitmap: Bitmap? = null
    private var srcRect: Rect = Rect()
    private var destRect: Rect? = null
    private val paint = Paint()

    fun setThumbnail(bitmap: Bitmap?, rect: Rect) {
        this.srcRect = rect
        this.bitmap = bitmap
        invalidate()
    }

    init {
        paint.color = Color.BLACK
    }

    override fun onDraw(canvas: Canvas?) {
        if (measuredWidth > 0) {
            // A missing or recycled bitmap is replaced by a black rectangle over the measured
            // area.
            if (bitmap == null || bitmap?.isRecycled == true) {
                canvas?.drawRect(0f, 0f, measuredWidth.toFloat(), measuredHeight.toFloat(), paint)
            } else {
                val srcRect = this.srcRect

                if (destRect == null) {
                    // A landscape or square region is fitted to the view height and a portrait
                    // region to the width; for example, a 200x100 region in a 400x150 view scales
                    // by 1.5 to 300x150, centred at left 50, top 0.
                    val scale = when {
                        srcRect.width() >= srcRect.height() -> measuredHeight.toFloat() / srcRect.height()
                        else -> measuredWidth.toFloat() / srcRect.width()
                    }

                    val destWidth = (srcRect.width() * scale).toInt()
                    val destHeight = (srcRect.height() * scale).toInt()
                    // An axis larger than the view is pinned to 0 rather than centred, so any
                    // overflow is cropped at the right or bottom edge.
                    val left = if (destWidth > measuredWidth) 0 else measuredWidth / 2 - destWidth / 2
                    val right = left + destWidth
                    val top = if (destHeight > measuredHeight) 0 else measuredHeight / 2 - destHeight / 2
                    val bottom = top + destHeight

                    destRect = Rect(left, top, right, bottom)
                }

                canvas?.drawBitmap(bitmap!!, srcRect, destRect!!, paint)
            }
        }
        super.onDraw(canvas)
    }

    /**
     * True for any bitmap that has been set, even a recycled one.
     */
    fun hasBitmap() = bitmap != null
}

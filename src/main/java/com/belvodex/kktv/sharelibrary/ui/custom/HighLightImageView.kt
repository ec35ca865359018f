/*
 * Paints a bitmap over a solid fill of one colour, fading the bitmap and sliding it left as
 * progress rises, with a gradient of that colour laid across the image. setImage must run first:
 * it parses the colour, derives both gradient ends and clears the cached destination rect, which
 * onDraw rebuilds once the view has a height. setProgress moves that cached rect in place for the
 * next draw, and the shared Paint is reset before each layer so no shader or alpha leaks between
 * layers.
 */
package com.belvodex.kktv.sharelibrary.ui.custom

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import androidx.annotation.FloatRange
import androidx.core.graphics.ColorUtils

class HighLightImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : View(context, attrs, defStyle) {
    private var filterColor = 0
    private var paint: Paint? = null
    private var bitmap: Bitmap? = null
    private var progress = 0.0f
    private var srcRect: Rect? = null
    private var dstRect: Rect? = null
    private var gradientStartColor = 0
    private var gradientEndColor = 0

    private fun initDstRect() {
        if (this.paint == null) {
            paint = Paint(Paint.ANTI_ALIAS_FLAG)
        }

        if (this.dstRect == null) {
            // Fits the bitmap to the view height and keeps its aspect ratio, so the width may
            // overshoot or fall short of the view; for example, a 100x50 bitmap in a 200px-tall
            // view becomes 400x200.
            val scale = height.toFloat() / this.bitmap!!.height

            dstRect = Rect(
                0, 0, (scale * this.bitmap!!.width).toInt(), height
            )
        }
    }

    private fun drawGradient(canvas: Canvas) {
        val rect = dstRect ?: return

        val startX = rect.left.toFloat()
        val endX = startX + rect.width()

        // Runs from fully transparent at the rect's left edge to opaque filter colour at its right
        // edge, so the image's right side melts into the surrounding fill.
        val shader = LinearGradient(
            startX,
            0f,
            endX,
            0f,
            intArrayOf(gradientStartColor, gradientEndColor),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP
        )

        paint?.reset()
        paint?.shader = shader
        paint?.isAntiAlias = true

        canvas.drawRect(dstRect!!, paint!!)
    }

    private fun drawBitmap(canvas: Canvas) {
        paint?.reset()
        // Alpha falls with progress but never reaches zero: progress 0.5 gives 255-114=141, and
        // progress 1 gives 255-229=26.
        paint?.alpha = (255 - (progress * 0.9 * 255).toInt())
        canvas.drawBitmap(bitmap!!, srcRect, dstRect!!, paint)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Nothing is drawn until the view is laid out and an image is set, because initDstRect
        // divides the view height by the bitmap height.
        if (height == 0 || bitmap == null) return

        initDstRect()

        canvas?.let {
            drawFilter(it)
            drawBitmap(it)
            drawGradient(it)
        }

    }

    private fun drawFilter(canvas: Canvas) {
        dstRect ?: return // 確保 dstRect 已經初始化

        paint?.reset()
        paint?.color = filterColor

        // 填滿整個 View
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint!!)
    }

    fun setImage(bitmap: Bitmap, filterColor: String) {
        this.bitmap = bitmap
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        this.filterColor = Color.parseColor(filterColor)
        this.gradientStartColor = ColorUtils.setAlphaComponent(this.filterColor, 0) // 透明
        this.gradientEndColor = ColorUtils.setAlphaComponent(this.filterColor, 255) // 完全不透明
        this.srcRect = Rect(0, 0, bitmap.width, bitmap.height)
        // Cleared so that the next onDraw sizes the destination for the new bitmap's aspect ratio.
        this.dstRect = null
        invalidate()
    }

    fun setProgress(@FloatRange(from = 0.0, to = 1.0) progress: Float) {
        this.progress = when {
            progress < 0 -> 0.0f
            progress > 1 -> 1.0f
            else -> progress
        }

        // Shifts only after onDraw has built dstRect; before that, just the clamped progress is
        // stored. The shift is at most a third of the width: width 300 at progress 0.5 gives left
        // -50 and right 250.
        dstRect?.let { rect ->
            val oriWidth = rect.width()

            rect.left = -((oriWidth / 3) * this.progress).toInt()
            rect.right = rect.left + oriWidth

            invalidate()
        }
    }
}

/*
 * Fills the bottom part of the view with a solid color, the filled height being percentage times
 * the view height. Setting percentage or calling setPercentageColor triggers a redraw.
 */
package com.belvodex.kktv.ui.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

class PercentageColorView: View {
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Not clamped: 0 leaves the view empty and 1 fills it completely.
     */
    var percentage: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    private var tintColor: Int = 0

    /**
     * Created on first use with the tint at that moment, which starts at 0 (fully transparent);
     * setPercentageColor also writes the paint color directly, so later changes take effect.
     */
    private val paint:Paint by lazy {
        Paint().apply {
            color = tintColor
            isAntiAlias = true
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The top edge is the height times the unfilled share, e.g. a height of 200 and a
        // percentage of 0.25 give a top of 150, so rows 150 to 200 are filled.
        val t = Rect(0, (height * (1 - percentage)).toInt(), width, height)
        canvas?.drawRect(t,paint)
    }

    /**
     * Sets the fill color; it is used from the next draw on.
     */
    fun setPercentageColor (@ColorRes resId: Int){
        tintColor = ContextCompat.getColor(context, resId)
        paint.color = tintColor
        invalidate()
    }

}

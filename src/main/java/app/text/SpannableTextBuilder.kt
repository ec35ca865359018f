/*
 * Styles one range of a string with a colour and a pixel size, and returns a builder the caller
 * can set or edit further.
 */
package app.text

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import androidx.core.content.ContextCompat

object SpannableTextBuilder {

    /** The text with [length] characters from [start] in the colour [colorRes] at [textSizePx]. */
    @JvmStatic
    fun build(context: Context, text: String, colorRes: Int, textSizePx: Int, start: Int, length: Int): SpannableStringBuilder {
        val builder = SpannableStringBuilder(text)
        // start and start + length must lie within text, or setSpan throws. For example, text
        // "Hello" with start 1 and length 3 styles "ell".
        val end = start + length
        builder.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, colorRes)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(AbsoluteSizeSpan(textSizePx), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }
}

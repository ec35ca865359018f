package util

import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.core.text.HtmlCompat

/** Styles a text written with HTML tags (bold, links) in its resource. */
object TextStyler {

    fun applyStyle(view: TextView) {
        view.text = HtmlCompat.fromHtml(view.text.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)
        view.movementMethod = LinkMovementMethod.getInstance()
    }
}

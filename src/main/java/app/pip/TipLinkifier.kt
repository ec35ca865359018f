package app.pip

import android.text.SpannableString
import android.text.TextPaint
import android.text.style.URLSpan
import android.widget.TextView

/** Link styling shared by the payment tip and description rows. */
object TipLinkifier {

    /**
     * Replaces each URLSpan with one that draws without an underline, keeping the same range and
     * url.
     */
    fun linkifyUrls(view: TextView) {
        val s = SpannableString(view.text)
        val end = s.length

        // 尋找所有的 URLSpan
        val urls = s.getSpans(0, end, URLSpan::class.java)

        // The spans are collected first, so removing them inside the loop does not disturb the
        // iteration.
        for (url in urls) {
            val start = s.getSpanStart(url)
            val end = s.getSpanEnd(url)

            // 移除原先的 URLSpan
            s.removeSpan(url)

            // 添加自定義的 NoUnderlineUrlSpan
            val newSpan = NoUnderlineUrlSpan(url.url)
            s.setSpan(newSpan, start, end, 0)
        }

        // The text is set again so the TextView shows the new spans.
        view.text = s
    }

    // 自定義 URLSpan 以去掉下劃線
    private class NoUnderlineUrlSpan(url: String) : URLSpan(url) {
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            // Runs after super, which sets the link colour and underline, so only the underline is
            // turned off.
            ds.isUnderlineText = false
        }
    }
}

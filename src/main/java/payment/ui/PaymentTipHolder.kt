package payment.ui

import android.graphics.Color
import android.os.Build
import android.text.Html
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belvodex.kktv.R

import app.ui2.ViewIds

class PaymentTipHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    constructor(parent: ViewGroup) : this(
        LayoutInflater.from(parent.context).inflate(R.layout.view_payment_tip, parent, false)
    )


    private val views = mutableMapOf<Int, View>()
    val containerView: View? get() = itemView

    fun getCachedView(id: Int): View? {
        return views.get(id)
            ?: containerView?.findViewById<View>(id)?.also {
                views[id] = it
            }
    }

    /**
     * Replaces each URLSpan with one that draws without an underline, keeping the same range and
     * url.
     */
    private fun linkifyUrls(view: TextView) {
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
    private inner class NoUnderlineUrlSpan(url: String) : URLSpan(url) {
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            // Runs after super, which sets the link colour and underline, so only the underline is
            // turned off.
            ds.isUnderlineText = false
        }
    }

    fun bindTip(tipString: String) {
        val textTip = getCachedView(ViewIds.textTip) as TextView
        // LinkMovementMethod makes the links clickable; the transparent highlight hides the tap
        // background.
        textTip.movementMethod = LinkMovementMethod.getInstance()
        textTip.setHighlightColor(Color.TRANSPARENT)

        // N and later need the mode argument; older versions only have the one-argument form.
        textTip.text =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(
                tipString,
                Html.FROM_HTML_MODE_LEGACY
            ) else Html.fromHtml(tipString)
        // This must run after the text is set, because it rewrites the URLSpans that fromHtml
        // created.
        linkifyUrls(getCachedView(ViewIds.textTip) as TextView)
    }

}

/*
 * Shows an HTML tip string in a tappable TextView. It parses the HTML, makes anchor links respond
 * to taps, and then runs TipLinkifier on the result. The view is found by id once and cached in a
 * map for later binds.
 */
package payment.ui

import android.graphics.Color
import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belvodex.kktv.R

import app.pip.TipLinkifier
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

    fun bindTip(tipString: String) {
        val textTip = getCachedView(ViewIds.textTip) as TextView
        // Without LinkMovementMethod, link spans in the text would not react to taps.
        textTip.movementMethod = LinkMovementMethod.getInstance()
        textTip.setHighlightColor(Color.TRANSPARENT)

        // On API 24 and above, the mode-taking fromHtml overload is used with
        // FROM_HTML_MODE_LEGACY. Older releases only have the single-argument form.
        textTip.text =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(
                tipString,
                Html.FROM_HTML_MODE_LEGACY
            ) else Html.fromHtml(tipString)
        // Runs after the text is set, since linkifying works on the text the view already holds.
        TipLinkifier.linkifyUrls(getCachedView(ViewIds.textTip) as TextView)
    }

}

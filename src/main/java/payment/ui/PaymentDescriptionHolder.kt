/*
 * Inflates the payment description row and, once at construction, runs TipLinkifier over its
 * subscription tip text. The holder has no bind method, so the text shown is whatever the layout
 * supplies. Views are looked up by id once and then cached in a map.
 */
package payment.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belvodex.kktv.R

import app.pip.TipLinkifier
import app.ui2.ViewIds

class PaymentDescriptionHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    constructor(parent: ViewGroup) : this(
        LayoutInflater.from(parent.context).inflate(R.layout.view_payment_description, parent, false)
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
     * This init block must stay below the views property. Initializers run in declaration order,
     * so moving it up would make getCachedView touch an uninitialized map.
     */
    init {
        (getCachedView(ViewIds.subscriptionTip) as TextView).apply {
            TipLinkifier.linkifyUrls(this)
        }
    }

}

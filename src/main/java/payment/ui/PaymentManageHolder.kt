/*
 * Inflates the "manage" row of the payment list and lets the adapter attach a click action to its
 * TextView. Views found by id are cached after the first lookup.
 */
package payment.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belvodex.kktv.R

import app.ui2.ViewIds

class PaymentManageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    constructor(parent: ViewGroup) : this(
        LayoutInflater.from(parent.context).inflate(R.layout.view_payment_manage, parent, false)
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
     * Each call replaces the previous click listener, so a rebound holder never fires an old
     * action. The cast fails if the layout lacks the id or it isn't a TextView.
     */
    fun bindClickListener(onClick: () -> Unit) {
        (getCachedView(ViewIds.manage) as TextView).apply {
            setOnClickListener { onClick() }
        }

    }

}

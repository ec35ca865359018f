/*
 * Feeds a RecyclerView with a flat list of payment rows, each tagged with a PaymentItemType whose
 * ordinal is used directly as the view type. setItems replaces the whole list and forces a full
 * rebind. onCreateViewHolder maps the ordinal to a holder class, and onBindViewHolder fills that
 * holder from the row's description or value. The listener is handed to product holders once, when
 * they are created, and is called directly by the manage row. The enabled flag is copied onto a
 * product holder on every bind.
 */
package payment.ui

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.belvodex.kktv.sharelibrary.library.model.Product
import com.belvodex.kktv.ui.page.activity.IABPaymentActivity
import app.header.SectionHeaderViewHolder

import app.billing.ProductItem

class PaymentAdapter(private var listener: IABPaymentActivity.SkuSelectListener?, private val enabled:Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    enum class PaymentItemType {
        UNKNOWN, TOP_TIP, MANAGE, HIGHLIGHT_ITEM, PURCHASE_ITEM, DESCRIPTION
    }


    /**
     * Which constructor is used decides what onBindViewHolder can read: tip rows use description,
     * and product rows must carry a Pair<ProductItem, Product> in value, or the cast there fails.
     */
    class PaymentItem(val description: String, val type: PaymentItemType, val value: Any?) {
        constructor(type: PaymentItemType) : this("", type, null)
        constructor(description: String, type: PaymentItemType) : this(description, type, null)
        constructor(type: PaymentItemType, value: Any?) : this("", type, value)
    }

    private var items: MutableList<PaymentItem> = arrayListOf()

    fun setItems(value: List<PaymentItem>) {
        items.clear()
        items.addAll(value)
        notifyDataSetChanged()
    }

    /**
     * A position outside the list falls back to UNKNOWN, which onCreateViewHolder turns into an
     * EmptyPaymentHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items.isNotEmpty() && position < items.size) {
            items[position].type.ordinal
        } else {
            PaymentItemType.UNKNOWN.ordinal
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val data = items[position]
        // Description and empty rows match no branch and get no binding, so they show only what
        // their layout holds.
        when (holder) {
            is PaymentTipHolder -> {
                holder.bindTip(data.description)
            }

            is PaymentManageHolder -> {

                holder.bindClickListener {
                    listener?.onSkuCancelled()
                }
            }

            is SectionHeaderViewHolder -> {
                holder.bind(data.value as String, null)
            }

            is PaymentProductHolder -> {
                // Set on every bind because recycled holders are reused across rows.
                holder.enabled = enabled
                val d = data.value as Pair<ProductItem, Product>
                // PURCHASE_ITEM and HIGHLIGHT_ITEM share one holder class, and only this flag
                // tells them apart.
                holder.bindProduct(
                    d.first, d.second, holder.itemViewType == PaymentItemType.HIGHLIGHT_ITEM.ordinal
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            PaymentItemType.TOP_TIP.ordinal -> {
                PaymentTipHolder(parent)
            }

            PaymentItemType.MANAGE.ordinal -> {
                PaymentManageHolder(parent)
            }

            PaymentItemType.PURCHASE_ITEM.ordinal,
            PaymentItemType.HIGHLIGHT_ITEM.ordinal -> {
                PaymentProductHolder(parent).apply {
                    // Captured at creation, so a listener swapped later would not reach holders
                    // that already exist.
                    this.listener = this@PaymentAdapter.listener
                }
            }

            PaymentItemType.DESCRIPTION.ordinal -> {
                PaymentDescriptionHolder(parent)
            }

            else -> {
                // A bare, empty View gives unknown types a holder without inflating any layout.
                EmptyPaymentHolder(View(parent.context))
            }

        }
    }

}

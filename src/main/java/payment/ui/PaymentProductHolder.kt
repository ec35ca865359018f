/*
 * Renders one purchasable product into a ProductView from a ProductItem and a Product. It also
 * decides whether that product can be bought right now. The adapter sets listener once, at
 * creation, and sets enabled before each bindProduct call. Buying is wired up only for free or
 * guest accounts while enabled is true, and every bind either installs or clears the buy listener.
 * A tap reports the ProductItem, not the Product, back through the listener.
 */
package payment.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Product
import com.belvodex.kktv.ui.adapter.payment.ProductView
import com.belvodex.kktv.ui.page.activity.IABPaymentActivity

import account.AccountSession

import app.billing.ProductItem
import app.ui2.ViewIds

class PaymentProductHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    constructor(parent: ViewGroup) : this(
        LayoutInflater.from(parent.context).inflate(R.layout.view_payment_product, parent, false)
    )

    var listener: IABPaymentActivity.SkuSelectListener? = null
    var enabled: Boolean = true

    private val views = mutableMapOf<Int, View>()
    val containerView: View? get() = itemView

    fun getCachedView(id: Int): View? {
        return views.get(id)
            ?: containerView?.findViewById<View>(id)?.also {
                views[id] = it
            }
    }

    fun bindProduct(details: ProductItem, product: Product, isHightLight: Boolean) {
        // Auto-renewing products get a per-unit price label built from product.duration; all
        // others get the plain dollar string.
        val duration = if (product.autoRenew) {
            itemView.context.getString(
                R.string.payment_dollar_per_unit,
                product.duration
            )
        } else {
            itemView.context.getString(R.string.payment_dollar)
        }
        (getCachedView(ViewIds.productView) as ProductView).bind(
            title = product.title,
            description = product.description,
            unit = duration,
            price = product.price.toString(),
            discountPrice =
                if (product.price > details.price) details.price.toString() else "",
            label = product.label,
            buttonText = product.buttonText,
            isHightLight
        )

        val user = AccountSession.sharedInstance
        // Holders are recycled, so the else branch must hide the mask and clear the listener.
        // Otherwise a row bound earlier for a free user would stay tappable.
        if ((user.isFreeUser() || user.isGuest()) && enabled == true) {
            (getCachedView(ViewIds.productView) as ProductView).setMaskVisible(true)
            (getCachedView(ViewIds.productView) as ProductView).setBuyClickedListener(object :
                ProductView.OnBuyClickListener {
                override fun onBuyClick() {
                    listener?.onSkuSelected(details)
                }
            })
        } else {
            (getCachedView(ViewIds.productView) as ProductView).setMaskVisible(false)
            (getCachedView(ViewIds.productView) as ProductView).setBuyClickedListener(null)
        }

    }


}

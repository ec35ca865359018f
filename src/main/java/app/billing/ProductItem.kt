/*
 * Wraps store ProductDetails with ownership and display flags and a price in whole currency units.
 */
package app.billing

import com.android.billingclient.api.ProductDetails

class ProductItem(productDetails: ProductDetails) {
    var isOwn = false
    var details: ProductDetails = productDetails
    var isDisplay = true

    val price: Int
        get() {
            // Uses the first subscription pricing phase, else the one-time price, else 0; for
            // example, 1990000 micros truncates to 1.
            val priceAmountMicros: Long = details.subscriptionOfferDetails?.firstOrNull()
                ?.pricingPhases?.pricingPhaseList?.firstOrNull()?.priceAmountMicros
                ?: (details.oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0L)
            return (priceAmountMicros / 1000000).toInt()
        }
}

/*
 * Wraps one BillingClient built at construction. The client's purchase listener and each
 * operation's async callback feed the same Listener, while the setup and disconnect callbacks
 * update a stored response code that getBillingClientResponseCode reads. The connection starts in
 * init and is never restarted here. destroy ends it.
 */
package app.billing

import android.app.Activity
import billing.AcknowledgeParams
import billing.ConsumeParams
import billing.ProductDetailsListener
import billing.ProductTypeParams
import billing.ProductTypeSpec
import billing.PurchaseHistoryListener
import billing.SetupListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams

/**
 * Play Billing for one screen: connects on creation and reports purchases, setup, acknowledge and
 * consume results to the listener.
 */
class BillingManager(private val activity: Activity, private val listener: Listener) {

    interface Listener {
        fun onPurchasesUpdated(purchases: List<Purchase>)
        fun onSetupFinished(success: Boolean)
        fun onAcknowledgeFinished(success: Boolean, responseCode: Int)
        fun onConsumeFinished(token: String, responseCode: Int)
    }

    /**
     * Stays SERVICE_DISCONNECTED until setup reports, and returns to it after a disconnect, so
     * callers can check it before querying.
     */
    private var billingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED

    // Only a finished purchase (OK) is reported; a cancelled or failed flow changes nothing.
    private val billingClient: BillingClient = BillingClient.newBuilder(activity)
        .setListener { result: BillingResult, purchases: List<Purchase>? ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null)
                listener.onPurchasesUpdated(purchases)
        }
        .enablePendingPurchases()
        .build()

    init {
        billingClient.startConnection(object : SetupListener {
            override fun onSetupFinished(result: BillingResult) {
                // Stored before the listener is told, so a listener that reads
                // getBillingClientResponseCode already sees the new code.
                billingClientResponseCode = result.responseCode
                listener.onSetupFinished(result.responseCode == BillingClient.BillingResponseCode.OK)
            }

            // Only the stored code changes: the listener hears nothing and no reconnection is
            // attempted.
            override fun onBillingServiceDisconnected() {
                billingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
            }
        })
    }

    fun getBillingClientResponseCode(): Int = billingClientResponseCode

    /**
     * Each id becomes its own product entry of the same type, and the results go straight to
     * detailsListener, not to the Listener.
     */
    fun queryProductDetails(productType: String, productIds: List<String>, detailsListener: ProductDetailsListener) {
        val products = productIds.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(productType).build()
        }
        billingClient.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(products).build(), detailsListener)
    }

    /**
     * In-app products have no subscription offers, so no offer token is set for them. The flow's
     * outcome arrives later through the purchase listener set on the client.
     */
    fun launchPurchaseFlow(details: ProductDetails) {
        val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
        // A subscription is bought through its first offer.
        details.subscriptionOfferDetails?.firstOrNull()?.let { params.setOfferToken(it.offerToken) }
        billingClient.launchBillingFlow(activity,
            BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params.build())).build())
    }

    /**
     * The token passed back is the one the client reports, which lets the caller match the result
     * to its purchase.
     */
    fun consumePurchase(purchaseToken: String) {
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()) { result, token ->
            listener.onConsumeFinished(token, result.responseCode)
        }
    }

    /** isInit (a purchase found when the screen started, not one just made) is reported back as success. */
    fun acknowledgePurchase(purchase: Purchase, isInit: Boolean) {
        // The response code is passed on unchanged, so the Listener judges the outcome itself.
        billingClient.acknowledgePurchase(AcknowledgeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { result ->
            listener.onAcknowledgeFinished(isInit, result.responseCode)
        }
    }

    /** The owned in-app products and subscriptions, reported together as one purchases update. */
    fun queryPurchases() {
        // The subscription query starts only inside the in-app callback, so the two run one after
        // the other. A failed query adds nothing instead of raising an error, so the report may be
        // partial or empty. For example, in-app OK with 1 purchase and subs failing reports a list
        // of 1.
        billingClient.queryPurchasesAsync(ProductTypeParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()) { inAppResult, inApp ->
            billingClient.queryPurchasesAsync(ProductTypeParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()) { subsResult, subs ->
                val purchases = ArrayList<Purchase>()
                if (inAppResult.responseCode == BillingClient.BillingResponseCode.OK) purchases.addAll(inApp)
                if (subsResult.responseCode == BillingClient.BillingResponseCode.OK) purchases.addAll(subs)
                listener.onPurchasesUpdated(purchases)
            }
        }
    }

    /**
     * Results go to historyListener directly.
     */
    fun queryPurchaseHistory(productType: String, historyListener: PurchaseHistoryListener) {
        billingClient.queryPurchaseHistoryAsync(
            ProductTypeSpec.newBuilder().setProductType(productType).build(), historyListener)
    }

    fun destroy() {
        billingClient.endConnection()
    }
}

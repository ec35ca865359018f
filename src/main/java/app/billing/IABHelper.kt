/*
 * Loads the server's product catalogue, fetches store details for its subscription and one-time
 * products, and verifies the newest store purchase with the server before acknowledging or
 * consuming it. Control returns through BillingManager callbacks handled by PurchaseListener and
 * through server request listeners, and the results reach the caller as Callback2 events. A shared
 * AtomicInteger counter starts at 2 and is raised once for each verification. Each finished step
 * lowers it in shouldLoadUI, and the UI is signalled ready once it is at or below zero and
 * products exist. init must run first, because later steps dereference the counter and the
 * managers it creates.
 */
package app.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.belvodex.kktv.sharelibrary.library.model.Product
import account.AccountSession
import api.ApiError
import api.HttpRequest
import app.analytics2.AccountEvents
import product.ProductPackageRequest
import product.PurchaseVerifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Collections
import java.util.Comparator
import java.util.concurrent.atomic.AtomicInteger

class IABHelper {

    /**
     * When true, a successful consume reports onConnectionChanged(false) and skips the counter
     * step.
     */
    private var restoreMode: Boolean = false
    private var currentPurchase: Purchase? = null
    private var currentPurchaseSku: String? = null
    /**
     * Set by purchaseProduct, so the next purchases update is verified as a user purchase.
     */
    private var firstConnPend: Boolean = false
    private var accountManager: PurchaseTracker? = null
    /**
     * Setup result from onSetupFinished; store detail queries wait until it is true.
     */
    private var purchaseConn: Boolean = false
    private var purchaseWaiting: Boolean = false
    private var fee: PurchaseVerifier? = null
    private var purchaseManager: BillingManager? = null
    private var purchaseListener: PurchaseListener? = null
    private var listener: Callback2? = null
    /**
     * A deferred loadProductDetails call, run once by onSetupFinished after a successful setup.
     */
    private var coroutineCount: Runnable? = null
    private var context: Context? = null
    /**
     * Number of outstanding steps before the UI may load; see shouldLoadUI.
     */
    private var count: AtomicInteger? = null
    private val analyticsTracker = AccountEvents()
    /**
     * True until the first purchases update after init or restart, which is handled as the startup
     * check.
     */
    private var initConn: Boolean = true
    val productList: MutableList<ProductItem> = ArrayList()
    /**
     * Accumulates across calls because nothing clears it.
     */
    private val purchaseHistory: MutableList<PurchaseHistoryRecord> = ArrayList()
    private val productLoader = ProductPackageRequest()
    private val parentJob: Job = Job()

    val purchase: Purchase?
        get() = currentPurchase

    val products: List<Product>
        get() = productLoader.products

    // Whether the purchase belongs to a non-subscription product.
    private fun isValid(purchase: Purchase): Boolean {
        // An id missing from the loaded catalogue gives false, so that purchase is acknowledged
        // rather than consumed.
        for (product: Product in productLoader.products) {
            for (item: String in purchase.products) {
                if (!product.isSubscription && product.productId == item)
                    return true
            }
        }
        return false
    }

    /**
     * On OK it adds the records, then marks each product owned if any stored record, old or new,
     * lists its id.
     */
    private fun onPurchaseHistory(billingResult: BillingResult, list: List<PurchaseHistoryRecord>?) {
        try {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (list != null)
                    purchaseHistory.addAll(list)
            }
            productList.forEach { productItem ->
                productItem.isOwn = purchaseHistory.filter {
                    it.products.contains(productItem.details.productId)
                }.isNotEmpty()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * If setup has not finished, it stores itself as a runnable that onSetupFinished replays. Each
     * non-empty list starts one query whose callback calls shouldLoadUI once.
     */
    private fun loadProductDetails(subscriptionList: List<String>, inAppList: List<String>) {
        if (!purchaseConn) {
            coroutineCount = Runnable { loadProductDetails(subscriptionList, inAppList) }
            return
        }
        // Cleared first so that a repeated refresh does not duplicate items.
        productList.clear()
        if (subscriptionList.isNotEmpty())
            purchaseManager!!.queryProductDetails("subs", subscriptionList) { result: BillingResult, detailsList: List<ProductDetails> ->
                this@IABHelper.onSubscriptionDetails(result, detailsList)
            }

        if (inAppList.isNotEmpty())
            purchaseManager!!.queryProductDetails("inapp", inAppList) { result: BillingResult, detailsList: List<ProductDetails> ->
                this@IABHelper.onInAppDetails(result, detailsList)
            }
    }

    private fun onSubscriptionDetails(result: BillingResult, list: List<ProductDetails>) {
        // A non-OK response adds nothing, but the counter still steps down below.
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            list.forEach { item: ProductDetails ->
                val productItem = ProductItem(item)
                productList.add(productItem)
            }
        }
        shouldLoadUI()
    }

    private fun onInAppDetails(result: BillingResult, list: List<ProductDetails>) {
        System.out.print("\n\n***** in-app query result " + result.responseCode + ", size: " + list.size)
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            for (item: ProductDetails in list) {
                val i = list.indexOf(item)
                System.out.print("\n\nin-app $i start")
                val productItem = ProductItem(item)
                // One-time products stay in the list but are marked not for display.
                productItem.isDisplay = false
                productList.add(productItem)
                System.out.print("\n\n====> in-app price ${productItem.price}")
                System.out.print("\n\nin-app $i end")
            }
        }
        shouldLoadUI()
    }

    /**
     * At startup, a premium account or a null purchase skips the server check and only counts
     * down. Otherwise the server response decides between consume, acknowledge and saving the
     * purchase as pending.
     */
    private fun verifyPurchase(purchase: Purchase?, isInit: Boolean) {
        if ((isInit && AccountSession.sharedInstance.isPremium()) || (purchase == null)) {
            shouldLoadUI()
            return
        }

        listener?.onBusyStart()

        fee = PurchaseVerifier(purchase)
        fee?.setListener(object : HttpRequest.Listener {
            // For a catalogue non-subscription item, a 400 with one of the listed subtypes still
            // leads to a consume instead of saving the purchase as pending.
            private fun isConsumableError(responseError: ApiError): Boolean {
                if (isValid(purchase) && responseError.code == 400)
                    if (fee!!.response.subtype == "IAB005" || fee!!.response.subtype == "KT005" || fee!!.response.subtype == "IAB006" || fee!!.response.subtype == "IAB007")
                        return true
                return false
            }

            override fun onSuccess() {
                listener?.onBusyEnd()
                // The pending record is cleared only after the server accepts the purchase.
                accountManager!!.clearPendingPurchase()
                this@IABHelper.trackPurchase()
                if (isValid(purchase)) {
                    // The consume result will then return early in onConsumeFinished instead of
                    // counting down.
                    restoreMode = true
                    purchaseManager!!.consumePurchase(purchase.purchaseToken)
                } else {
                    purchaseManager!!.acknowledgePurchase(purchase, isInit)
                }
            }

            override fun onError(responseError: ApiError) {
                listener?.onBusyEnd()

                if (isConsumableError(responseError)) {
                    // During startup restoreMode is false, so the consume result still goes
                    // through shouldLoadUI.
                    restoreMode = !isInit
                    purchaseManager!!.consumePurchase(purchase.purchaseToken)
                } else {
                    if (!isInit) listener?.onPurchaseError()
                    // The purchase is kept as pending in PurchaseTracker; a user-started purchase
                    // also reports onPurchaseError.
                    accountManager!!.savePendingPurchase(purchase)
                    shouldLoadUI()
                }
            }
        })
        fee?.execute()
    }

    /**
     * Example: with count 2 and no purchases, the purchases update takes it to 1 and the
     * subscription details callback to 0, which fires if products were added. Calls made after it
     * reaches zero fire again. Listener calls are posted to the main thread.
     */
    private fun shouldLoadUI() {
        if (count!!.decrementAndGet() <= 0 && !productList.isEmpty()) {
            val c = Comparator<ProductItem> { o1: ProductItem, o2: ProductItem -> compareProductType(o1, o2) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) productList.sortWith(c) else Collections.sort(productList, c)
            if (listener != null) {
                CoroutineScope(Dispatchers.Main + Job()).launch {
                    listener!!.onUiReady()
                    listener!!.onBusyEnd()
                }
            }
        }
    }

    /**
     * Only the first argument's type decides the result, placing subscriptions ahead of one-time
     * products.
     */
    private fun compareProductType(o1: ProductItem, o2: ProductItem): Int {
        when (o1.details.productType) {
            "subs" -> return -1
            "inapp" -> return 1
            else -> return 0
        }
    }

    /**
     * Logs the price of the catalogue item matching the current purchase's first product id;
     * nothing is logged if none matches.
     */
    private fun trackPurchase() {
        for (product in productList) {
            if (product.details.productId == currentPurchaseSku) {
                analyticsTracker.logPurchase(context, product.price)
                break
            }
        }
    }

    fun openSubscriptionManagement(activity: Activity) {
        val url = "https://play.google.com/store/account/subscriptions?package=%s"
                .format(activity.application.packageName)
        val action = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Request code 1001 lets onActivityResult recognise the return and re-query purchases when
        // the client reports OK.
        activity.startActivityForResult(action, 1001)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1001) {
            purchaseManager?.let {
                if (it.getBillingClientResponseCode() == BillingClient.BillingResponseCode.OK)
                    it.queryPurchases()
            }
        }
    }

    /**
     * The counter starts at 2, and BillingManager gets the inner listener, whose setup callback
     * releases any deferred detail query.
     */
    fun init(activity: Activity, listener: Callback2?) {
        this.listener = listener
        this@IABHelper.context = activity.applicationContext
        count = AtomicInteger(2)
        val account = AccountSession.sharedInstance.user
        val accountId = account?.id
        accountManager = PurchaseTracker(activity, accountId)
        this@IABHelper.purchaseListener = PurchaseListener()
        purchaseManager = BillingManager(activity, purchaseListener!!)
    }

    /**
     * Cancels the billing connection and any outstanding server requests; fee is cleared after
     * cancelling.
     */
    fun release() {
        purchaseManager?.destroy()
        productLoader.cancel()
        fee?.let {
            it.cancel()
            fee = null
        }
        parentJob.cancel()
    }

    /**
     * Purchase history is queried only at startup. The catalogue request then sorts product ids by
     * type. When both lists are empty it counts down directly; otherwise it starts the store
     * queries.
     */
    fun refresh(isInit: Boolean) {
        listener?.onBusyStart()
        if (isInit)
            purchaseManager?.queryPurchaseHistory("subs") { billingResult: BillingResult, list: List<PurchaseHistoryRecord>? -> this@IABHelper.onPurchaseHistory(billingResult, list) }

        productLoader.setListener(object : HttpRequest.Listener {
            override fun onSuccess() {
                val subscriptionList = mutableListOf<String>()
                val inAppList = mutableListOf<String>()
                productLoader.products.forEach {
                    val isSubscription = it.isSubscription
                    val productId = it.productId

                    if (isSubscription)
                        subscriptionList.add(productId)
                    else
                        inAppList.add(productId)
                }

                if (subscriptionList.isEmpty() && inAppList.isEmpty())
                    shouldLoadUI()
                else
                    loadProductDetails(subscriptionList, inAppList)
            }

            override fun onError(responseError: ApiError) {
                // A catalogue failure reports onQueryError and does not count down.
                listener?.onQueryError()
            }
        })
        productLoader.execute()
    }

    /**
     * The next purchases update is verified with isInit false, so failures report onPurchaseError.
     */
    fun purchaseProduct(item: ProductDetails) {
        firstConnPend = true
        purchaseManager!!.launchPurchaseFlow(item)
    }

    /**
     * Resets the counter and startup flags, so the next purchases update is handled like the first
     * one at launch.
     */
    fun restart() {
        count = AtomicInteger(2)
        initConn = true
        restoreMode = false
        purchaseManager!!.queryPurchases()
    }

    inner class PurchaseListener : BillingManager.Listener {
        /**
         * Only the first purchase and its first product id are tracked. Raising the counter before
         * verifyPurchase reserves a step for the verification outcome. The trailing shouldLoadUI
         * counts this update itself.
         */
        override fun onPurchasesUpdated(purchases: List<Purchase>) {
            if (purchases.isNotEmpty()) {
                currentPurchase = purchases.get(0)
                currentPurchaseSku = currentPurchase!!.products.get(0)
            }

            // This stays true after an empty update if an earlier purchase is still held, since
            // currentPurchase is not reset here.
            AccountSession.sharedInstance.refreshing = currentPurchase != null

            if (initConn) {
                initConn = false
                if (purchases.isNotEmpty()) {
                    count!!.incrementAndGet()
                    verifyPurchase(purchases.get(0), true)
                }
            } else if (firstConnPend) {
                firstConnPend = false
                if (purchases.isNotEmpty()) {
                    count!!.incrementAndGet()
                    verifyPurchase(purchases.get(0), false)
                }
            }
            shouldLoadUI()
        }

        /**
         * On failure it counts down and reports onDisconnected. On success it runs a deferred
         * detail query once and clears it.
         */
        override fun onSetupFinished(success: Boolean) {
            purchaseConn = success
            if (!purchaseConn) shouldLoadUI()
            if (!purchaseConn && listener != null) listener!!.onDisconnected() else if (coroutineCount != null) {
                coroutineCount!!.run()
                coroutineCount = null
            }
        }

        override fun onAcknowledgeFinished(success: Boolean, responseCode: Int) {
            // Either outcome counts as a finished step below.
            if (responseCode == BillingClient.BillingResponseCode.OK)
                this@IABHelper.listener?.onConnectionChanged(success)
            else
                this@IABHelper.listener?.onPurchaseError()
            this@IABHelper.shouldLoadUI()
        }

        override fun onConsumeFinished(token: String, responseCode: Int) {
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                accountManager!!.clearPendingPurchase()
                currentPurchase = null
                // In restore mode a successful consume returns before shouldLoadUI, so no step is
                // counted.
                if (restoreMode) {
                    listener?.onConnectionChanged(false)
                    return
                }
            } else this@IABHelper.listener?.onPurchaseError()
            this@IABHelper.shouldLoadUI()
        }
    }

    interface Callback2 {
        fun onConnectionChanged(connected: Boolean)
        fun onQueryError()
        fun onUiReady()
        fun onDisconnected()
        fun onBusyStart()
        fun onBusyEnd()
        fun onPurchaseError()
    }

    companion object
}

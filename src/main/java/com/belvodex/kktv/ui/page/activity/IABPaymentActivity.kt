/*
 * Lists in-app subscription products in a grid and handles purchase, login and results through an
 * IABHelper. Loading starts a billing refresh and a country check together, and both report to one
 * atomic counter: PayCallBack's readiness report and the check's success. Loading completes only
 * after both have reported. The list is rebuilt from account state, country and the helper's
 * products. Highlight and purchase items sit side by side, and all other rows span the full width.
 * When a guest selects a product, login is launched for a result, and the purchase resumes when it
 * returns OK.
 */
package com.belvodex.kktv.ui.page.activity

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import account.AccountSession
import account.flow.SignInPresenter
import api.ApiError
import api.HttpRequest
import app.action.LoginAction
import app.action.MainAction
import app.action.PaymentAction
import app.analytics2.CallToSigningEvent
import app.api.IpCountryChecker
import app.billing.IABHelper
import app.billing.ProductItem
import dialog.AlertDialogFactory as DialogHelper
import app.pip.DpUtils
import app.ui2.ViewIds
import app.util.TimeFormatter
import resource.StringProvider
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.User
import payment.ui.PaymentAdapter
import payment.ui.PaymentAdapter.PaymentItem
import payment.ui.PaymentAdapter.PaymentItemType
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger

class IABPaymentActivity : PageActivity() {
    /**
     * Implemented once, by the adapter's listener below: a selection starts a purchase or a login,
     * and a cancel opens subscription management.
     */
    interface SkuSelectListener {
        fun onSkuSelected(skuDetails: ProductItem)
        fun onSkuCancelled()
    }

    private val memberManager = AccountSession.sharedInstance
    /**
     * Set in onLoadData to the country checker just started; its isInTaiwan is read when the
     * adapter is built and each time the list is rebuilt.
     */
    private var billingHelper: IpCountryChecker? = null
    /**
     * The PaymentAction parcelable stored under its own class name, or null when the intent or
     * that extra is absent; computed once on first read.
     */
    private val intentExtra by lazy {
        val name = PaymentAction::class.java.name
        if (intent != null && intent.hasExtra(name)) intent.getParcelableExtra<PaymentAction>(name) else null
    }

    private val presenter: IABHelper = IABHelper()
    /**
     * Request code for the login launched from a guest's product choice; onActivityResult matches
     * it to resume that purchase.
     */
    private val requestCodePurchase = 1002
    // billing setup and the country check both have to finish before loading completes
    private val pendingCount = AtomicInteger(2)
    /**
     * Becomes true at the first onUiReady and is never cleared.
     */
    private var billingReady = false
    /**
     * The last product chosen, kept so the purchase can continue after a guest finishes logging
     * in.
     */
    private var selectedSku: ProductItem? = null

    /**
     * Built once on first access, so the country flag passed to the adapter is the one
     * billingHelper reports at that moment.
     */
    private val productAdapterHolder: PaymentAdapter by lazy {
        PaymentAdapter(
            object : SkuSelectListener {
                override fun onSkuSelected(skuDetails: ProductItem) {
                    selectedSku = skuDetails
                    if (memberManager.isGuest()) {
                        LoginAction()
                            .addCallback(CallToSigningEvent().withButtonPosition(CallToSigningEvent.CallToSigningButton.UNKNOWN))
                            .launchForResult(this@IABPaymentActivity, requestCodePurchase)
                    } else {
                        presenter.purchaseProduct(skuDetails.details)
                    }
                }

                override fun onSkuCancelled() {
                    presenter.openSubscriptionManagement(this@IABPaymentActivity)
                }
            },
            billingHelper?.isInTaiwan()!!)
    }
    private val productAdapter: PaymentAdapter
        get () {
        return productAdapterHolder
    }

    private var lastOrientation = 0
    private fun decrementPendingAndFinish() {
        // Billing readiness (onUiReady) and country-check success each decrement once, and the
        // second one completes loading. The count is never reset, so any later decrement also
        // calls onLoadComplete(true).
        if (pendingCount.decrementAndGet() <= 0) onLoadComplete(true)
    }

    /**
     * Refreshes billing and starts a new country check; a failed check ends loading with false at
     * once, while a success only counts down toward completion.
     */
    override fun onLoadData() {
        presenter.refresh(true)
        val b = IpCountryChecker()
        val listener: HttpRequest.Listener = object : HttpRequest.Listener {
            override fun onSuccess() = decrementPendingAndFinish()
            override fun onError(error: ApiError?) {
                onLoadComplete(false)
            }
        }
        b.setListener(listener)
        b.execute()
        billingHelper = b
    }

    /**
     * Offsets depend on the child's view type. Purchase and highlight items get gutters that
     * depend on their column, manage rows get a 1dp top gap, and the description row gets 40dp
     * above and below plus tip padding at the sides. Other types get no offset.
     */
    private val itemDecoration: RecyclerView.ItemDecoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            val recycler = findViewById<RecyclerView>(ViewIds.productList)
            val manager = recycler.layoutManager as GridLayoutManager
            val spanCount = manager.spanCount
            val offsetHorizontal = resources.getDimensionPixelSize(R.dimen.product_tip_padding_horizontal)
            val offsetItempad = resources.getDimensionPixelSize(R.dimen.product_item_padding_horizontal)
            val adapter = productAdapter
            val itemType = adapter.getItemViewType(position)
            if (itemType == PaymentItemType.HIGHLIGHT_ITEM.ordinal || itemType == PaymentItemType.PURCHASE_ITEM.ordinal) {
                // With a single column, a highlighted item sits 20dp below the row above it, other
                // purchase items sit 12dp below, and both get item padding on each side.
                if (spanCount == 1) {
                    outRect.top = when (itemType) {
                        PaymentItemType.HIGHLIGHT_ITEM.ordinal -> DpUtils.dpToPx(20, this@IABPaymentActivity)
                        else -> DpUtils.dpToPx(12, this@IABPaymentActivity)
                    }
                    outRect.left = offsetItempad
                    outRect.right = offsetItempad
                } else {
                    outRect.top = DpUtils.dpToPx(12, this@IABPaymentActivity)
                    val paySize = productAdapter.itemCount
                    // columns are counted from the first highlighted item, or from 0 when there is none
                    var startOffset = 0
                    while (startOffset < paySize) {
                        val itemViewType = productAdapter.getItemViewType(startOffset)
                        if (itemViewType == PaymentItemType.HIGHLIGHT_ITEM.ordinal) {
                            break
                        }
                        startOffset++
                    }
                    if (startOffset >= paySize) {
                        startOffset = 0
                    }
                    // Example with spanCount 2, a tip at 0 and the highlight at 1: startOffset is
                    // 1, so positions 1 and 3 are first column (item padding left, 2dp right) and
                    // position 2 is second column (2dp left, item padding right).
                    val isFirstColumn = (position - startOffset) % spanCount == 0
                    outRect.left = if (isFirstColumn) offsetItempad else DpUtils.dpToPx(2, this@IABPaymentActivity)
                    outRect.right = if (isFirstColumn) DpUtils.dpToPx(2, this@IABPaymentActivity) else offsetItempad
                }
            } else if (itemType == PaymentItemType.MANAGE.ordinal) {
                outRect.top = DpUtils.dpToPx(1, this@IABPaymentActivity)
            } else if (itemType == PaymentItemType.DESCRIPTION.ordinal) {
                outRect.top = DpUtils.dpToPx(40, this@IABPaymentActivity)
                outRect.bottom = outRect.top
                outRect.right = offsetHorizontal
                outRect.left = offsetHorizontal
            }
        }
    }

    /**
     * Puts the expiry date, as yyyy/MM/dd, into the payment_expired_date template; a null user
     * gives an empty date.
     */
    private fun formatExpiredDate(user: User?): String {
        return String.format(getString(R.string.payment_expired_date), if (user != null) TimeFormatter.formatDate(user.expiredAt, "yyyy/MM/dd") else "")
    }

    /**
     * Rebuilds the whole item list from the current account state on every call and hands it to
     * the adapter; the description row always comes last.
     */
    override fun onNetworkChanged(refresh: Boolean) {
        super.onNetworkChanged(refresh)

        val adapter = productAdapter
        val list = ArrayList<PaymentItem>()
        // The head text is only used by the top-tip rows below. Multiple paid subscriptions take
        // precedence, then the refreshing state, then premium-or-trial, which shows the expiry
        // date when one exists.
        val head: String = when {
            memberManager.isMultiplePaidUser() -> getString(R.string.payment_double_subscription)
            memberManager.refreshing -> getString(R.string.payment_already_subscription)
            else -> when {
                memberManager.isPremiumOrTrial() && memberManager.user.let { it?.hasExpiredDate ?: false } -> formatExpiredDate(memberManager.user)
                memberManager.isPremiumOrTrial() -> getString(R.string.payment_already_vip)
                else -> ""
            }
        }
        when {
            memberManager.refreshing && !memberManager.isGuest() -> {
                list.add(PaymentItem(head, PaymentItemType.TOP_TIP))
                list.add(PaymentItem(PaymentItemType.MANAGE))
            }
            memberManager.isMultiplePaidUser() -> list.add(PaymentItem(head, PaymentItemType.TOP_TIP))
            memberManager.isPremium() -> list.add(PaymentItem(head, PaymentItemType.TOP_TIP))
            else -> {
                if (billingHelper?.isInTaiwan() == false) {
                    list.add(PaymentItem(getString(R.string.payment_geo_restriction), PaymentItemType.TOP_TIP))
                }
            }
        }

        for (productItem in presenter.productList) {
            // A product with no entry of the same name in presenter.products is skipped, so the
            // list can hold fewer purchase items than productList.
            val details = presenter.products.firstOrNull { it.name == productItem.details.productId }
            if (details != null) {
                val product = Pair(productItem, details)
                // the first product of the list is shown highlighted
                val isFirst = productItem.details.productId == presenter.productList.first().details.productId
                list.add(PaymentItem(if (isFirst) PaymentItemType.HIGHLIGHT_ITEM else PaymentItemType.PURCHASE_ITEM, product))
            }
        }
        list.add(PaymentItem(PaymentItemType.DESCRIPTION))
        adapter.setItems(list)
    }

    override fun onDataLoaded() {
        // Does nothing when the layout lacks the product list.
        val recycler = findViewById<RecyclerView>(ViewIds.productList) ?: return
        // The layout manager, adapter and decoration are attached only on the first call; later
        // calls just refresh the data.
        if (recycler.adapter == null) {
            val manager = GridLayoutManager(recycler.context, recycler.resources.getInteger(R.integer.product_list_span_count), GridLayoutManager.VERTICAL, false)
            manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Purchase and highlight items take one column each; every other type spans the
                // full row, so with 2 columns a tip takes both.
                override fun getSpanSize(position: Int): Int {
                    val adapter = productAdapter
                    val type = adapter.getItemViewType(position)
                    val spanCount = manager.spanCount
                    return if (type == PaymentItemType.PURCHASE_ITEM.ordinal || type == PaymentItemType.HIGHLIGHT_ITEM.ordinal) 1 else spanCount
                }
            }
            recycler.setLayoutManager(manager)
            recycler.setAdapter(productAdapter)
            recycler.addItemDecoration(itemDecoration)
        }
        recycler.adapter!!.notifyDataSetChanged()

    }

    override fun onPageResumed() {
        super.onPageResumed()
        presenter.restart()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A guest sent to login from a product choice comes back here; the stored product is
        // bought only if the session now counts as a free user.
        if (requestCode == requestCodePurchase && resultCode == Activity.RESULT_OK) {
            val sku = selectedSku
            if (sku != null && memberManager.isFreeUser()) {
                presenter.purchaseProduct(sku.details)
            }
        }

        // Every result, including the login one, is still passed on to the billing helper.
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val currentOrientation = newConfig.orientation
        // Only a real orientation change does any work; lastOrientation is seeded in onCreate so
        // the first rotation is detected.
        if (currentOrientation == lastOrientation) return
        lastOrientation = currentOrientation
        val recycler: RecyclerView = findViewById(ViewIds.productList)
        val listener: ViewTreeObserver? = recycler.getViewTreeObserver()
        if (listener != null) {
            // Waits for the next layout pass and removes itself so it runs once. It then refreshes
            // the adapter, so the items are bound and their offsets computed again for the new
            // width.
            listener!!.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    var recycler = findViewById<RecyclerView>(ViewIds.productList)
                    recycler.getViewTreeObserver()?.removeOnGlobalLayoutListener(this)
                    productAdapter.notifyDataSetChanged()
                }
            })
        }
    }

    /**
     * Receives billing events from IABHelper; it is registered through presenter.init in onCreate.
     */
    inner class PayCallBack() : IABHelper.Callback2 {
        /**
         * Trace with the count at 2: the first report leaves 1, and later reports are skipped
         * until the country check brings it to 0. After that, each report decrements again and
         * calls onLoadComplete(true).
         */
        override fun onUiReady() {
            // Billing readiness counts once toward the load: IABHelper reports it again after each product query,
            // which must not complete the load (and build the list's buy buttons) before the country check answers.
            if (!billingReady || pendingCount.get() <= 0) decrementPendingAndFinish()
            billingReady = true
        }

        override fun onQueryError() {
            // A failed product query ends loading as unsuccessful.
            onLoadComplete(false)
        }

        override fun onDisconnected() {
            // The action opens the system add-account screen, limited to the com.google account
            // type, and then leaves this page; the other choice just leaves.
            DialogHelper.show(this@IABPaymentActivity, R.string.payment_unsupport, R.string.payment_login_action, {
                val intent = Intent("android.settings.ADD_ACCOUNT_SETTINGS")
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("account_types", arrayOf("com.google"))
                startActivity(intent)
                onBackPressed()
            }, {
                onBackPressed()
            }, true)
        }

        override fun onPurchaseError() {
            DialogHelper.show(this@IABPaymentActivity, R.string.payment_subscription_error, R.string.got_it,
                { onPurchaseSuccess() }, null, false)
        }

        override fun onBusyStart() {
            // Skipped if the layout has no progress bar.
            findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.VISIBLE
        }

        override fun onBusyEnd() {
            findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.GONE
        }

        override fun onConnectionChanged(isConnect: Boolean) {
            // Only the message depends on isConnect; either way, confirming runs
            // onPurchaseSuccess.
            val resId = if (isConnect) R.string.payment_send_lost_subscription_success else R.string.payment_subscription_success
            DialogHelper.show(this@IABPaymentActivity, resId, R.string.got_it, { onPurchaseSuccess() }, null, false)
        }

        /**
         * Runs a login check through SignInPresenter and launches the main screen on success; a
         * failure does nothing.
         */
        fun onPurchaseSuccess() {
            val signInPresenter = SignInPresenter(this@IABPaymentActivity)
            signInPresenter.setCallback(object : SignInPresenter.SignInCallback {
                override fun onSuccess() {
                        MainAction().launch(this@IABPaymentActivity)
                }
                override fun onFailure(error: ApiError) {
                }
            })
            signInPresenter.checkLogin()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_iab_payment)
        lastOrientation = resources.configuration.orientation
        // The intent is handled here before billing is initialized with the callback, so the
        // billing events that drive loading arrive through PayCallBack.
        onNewIntent(intent)
        val callback = PayCallBack()
        presenter.init(this, callback)
        findViewById<Toolbar>(ViewIds.toolbar).setTitle(getString(R.string.upgrade_method))
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationIcon(StringProvider.getInstance().getDrawable(R.drawable.ico_back))
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with presenter.init in onCreate.
        presenter.release()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's home arrow acts as back, and the item still goes on to the superclass.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

}

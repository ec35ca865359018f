/*
 * Sells membership plans through in-app billing and shows them as pages in a swipeable pager.
 * onCreate sets up IABHelper with a callback that turns its events into page state: ready and
 * query-error events end the page load, busy events toggle the progress bar, and purchase outcomes
 * lead to a delayed confirmation. onLoadData asks the helper to refresh. onDataLoaded then builds
 * the pager adapter once from the helper's product list. Confirming a purchase runs a
 * RecommendationRequest before the result dialog is shown, and a failure of that request resets
 * the session and returns to the main page. A one-shot pre-draw step moves the page indicator to
 * just below the tallest page.
 */
package com.belvodex.kktv.ui.page.activity

import account.AccountSession
import app.action.MainAction
import app.action.MembershipUpgradeTarget
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.core.view.OneShotPreDrawListener
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import api.ApiError
import api.HttpRequest
import app.billing.IABHelper
import app.billing.ProductItem
import com.belvodex.kktv.R
import com.belvodex.kktv.ui.adapter.payment.ProductView
import com.rd.PageIndicatorView
import dialog.AlertDialogFactory
import dialog.DialogButton
import api2.RecommendationRequest
import resource.StringProvider
import app.pip.DpUtils
import util.TextStyler

class MembershipUpgradeActivity : PageActivity() {

    /**
     * Created together with the activity, restarted on every resume and released in onDestroy.
     */
    private val presenter = IABHelper()

    private var pageIndicator: PageIndicatorView? = null
    private var progressBar: ProgressBar? = null
    private var pagerAdapter: PlanPagerAdapter? = null
    private var plan: MembershipUpgradeTarget? = null
    private var viewPager: ViewPager? = null

    private fun forwardTouchLeft(view: View, ev: MotionEvent): Boolean {
        // Strips beside the pager pass their touches to it, so a swipe that starts on a strip
        // still scrolls the pages; viewPager must be set in onCreate before any touch arrives.
        return viewPager!!.onTouchEvent(ev)
    }

    private fun forwardTouchRight(view: View, ev: MotionEvent): Boolean {
        return viewPager!!.onTouchEvent(ev)
    }

    fun hasToolbar() = false

    override fun onLoadData() {
        presenter.refresh(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Purchase flows launched by the helper report back here, so the result has to reach it.
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDataLoaded() {
        // The adapter is built only on the first call that has products; later calls only update
        // the indicator's visibility.
        if (pagerAdapter == null && presenter.productList.isNotEmpty()) {
            val adapter = PlanPagerAdapter(presenter.productList)
            pageIndicator?.apply {
                count = presenter.productList.size
                setSelected(0)
                // Both the indicator's padding and its radius are 4dp, converted to pixels for the
                // current screen density.
                setPadding(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics))
                setRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics))
            }
            viewPager?.apply {
                // Keeps up to two pages on each side attached, which also gives PreDrawAligner
                // more children to measure.
                offscreenPageLimit = 2
                this.adapter = adapter
                addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {
                    }

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    }

                    override fun onPageSelected(position: Int) {
                        pageIndicator!!.onPageSelected(position)
                    }
                })
                // Runs the alignment once, just before the next draw, when the pages have their
                // heights.
                OneShotPreDrawListener.add(this, PreDrawAligner(this, this))
            }
            pagerAdapter = adapter
        }
        // The indicator is hidden when there are zero or one products.
        pageIndicator?.visibility = if (presenter.productList.size <= 1) View.GONE else View.VISIBLE
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        if (intent.hasExtra(MembershipUpgradeTarget::class.java.name)) {
            plan = intent.getParcelableExtra(MembershipUpgradeTarget::class.java.name)
        }

        setContentView(R.layout.activity_membership_upgrade_plan)

        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        toolbar.navigationIcon = StringProvider.getInstance().getDrawable(R.drawable.ico_back)
        toolbar?.title = ""
        setSupportActionBar(toolbar)

        viewPager = findViewById<ViewPager>(R.id.view_pager)

        val rightHelper = findViewById<View>(R.id.view_touch_helper_right)
        val leftHelper = findViewById<View>(R.id.view_touch_helper_left)

        pageIndicator = findViewById<PageIndicatorView>(R.id.pageIndicatorView)
        progressBar = findViewById<ProgressBar>(R.id.progress_bar)

        TextStyler.applyStyle(findViewById(R.id.label_description))

        presenter.init(this, object : IABHelper.Callback2 {
            // True picks the resent-lost-subscription text and false the plain success text; both
            // go through the same delayed check.
            override fun onConnectionChanged(isResent: Boolean) {
                val msg = if (isResent) getString(R.string.payment_send_lost_subscription_success) else getString(R.string.payment_subscription_success)
                showMessage(msg)
            }

            override fun onQueryError() {
                onLoadComplete(false)
            }

            override fun onUiReady() {
                onLoadComplete(true)
            }

            override fun onDisconnected() {
                AlertDialogFactory.showSimpleDialog(
                    this@MembershipUpgradeActivity,
                    "",
                    getString(R.string.payment_unsupport),
                    DialogButton(getString(R.string.payment_login_action)) { _, _ ->
                        val intent = Intent(Settings.ACTION_ADD_ACCOUNT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // Opens the system add-account screen limited to Google accounts, then
                        // leaves this page; cancelling the dialog also leaves.
                        intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, arrayOf("com.google"))
                        this@MembershipUpgradeActivity.startActivity(intent)
                        this@MembershipUpgradeActivity.onBackPressed()
                    },
                    null,
                    null,
                    DialogInterface.OnCancelListener { _ -> this@MembershipUpgradeActivity.onBackPressed() },
                    true
                )
            }

            override fun onBusyStart() {
                progressBar?.visibility = View.VISIBLE
            }

            override fun onBusyEnd() {
                progressBar?.visibility = View.GONE
            }

            override fun onPurchaseError() {
                val msg = getString(R.string.payment_subscription_error)
                showMessage(msg)
            }

            private fun showMessage(msg: String) {
                progressBar?.visibility = View.VISIBLE
                // Keeps the progress bar up for 3000 ms before checking; if viewPager is null,
                // nothing is posted and the bar stays visible.
                viewPager?.postDelayed({ checkUpgradeResult(msg) }, 3000)
            }

            // Purchase-error messages also pass through here, so every message waits for this
            // request and ends the page with RESULT_OK once it succeeds.
            private fun checkUpgradeResult(msg: String) {
                val request = RecommendationRequest()
                request.listener = object : HttpRequest.Listener {
                    override fun onSuccess() {
                        progressBar?.visibility = View.GONE
                        AlertDialogFactory.showSimpleDialog(
                            this@MembershipUpgradeActivity,
                            "",
                            msg,
                            DialogButton(getString(R.string.got_it)) { _, _ ->
                                this@MembershipUpgradeActivity.setResult(RESULT_OK)
                                this@MembershipUpgradeActivity.finish()
                            },
                            null,
                            null,
                            null,
                            false
                        )
                    }

                    override fun onError(error: ApiError) {
                        progressBar?.visibility = View.GONE
                        // A failed request clears the account session and sends the user to the
                        // main page instead of showing the message.
                        AccountSession.sharedInstance.reset()
                        MainAction().launch(this@MembershipUpgradeActivity)
                    }
                }
                request.execute()
            }
        })

        leftHelper?.setOnTouchListener { view, motionEvent -> forwardTouchLeft(view, motionEvent) }
        rightHelper?.setOnTouchListener { view, motionEvent -> forwardTouchRight(view, motionEvent) }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.release()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the Up button is consumed here; it acts as back and returns true.
        if (item.itemId != android.R.id.home) {
            return super.onOptionsItemSelected(item)
        }
        onBackPressed()
        return true
    }

    override fun onPageResumed() {
        super.onPageResumed()
        presenter.restart()
    }

    fun setupToolbar() {
    }

    private inner class BuyClickListener(private val productItem: ProductItem) : ProductView.OnBuyClickListener {

        override fun onBuyClick() {
            // Buys using the store details of the item that this page was built from.
            presenter.purchaseProduct(productItem.details)
        }
    }

    private inner class PlanPagerAdapter(list: List<ProductItem>) : PagerAdapter() {

        private val skuDetailsList = ArrayList<ProductItem>()

        /**
         * The adapter copies the list, so its page count stays fixed even if the helper's list
         * changes afterwards.
         */
        init {
            skuDetailsList.clear()
            skuDetailsList.addAll(list)
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun getCount(): Int {
            return skuDetailsList.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val skuItem = skuDetailsList[position]
            // Matches the store item to the helper's catalog entry by product id; the non-null
            // assertion requires such an entry for every page.
            val productItem = presenter.products.firstOrNull { it.name == skuItem.details.productId }!!

            val view = LayoutInflater.from(container.context).inflate(R.layout.view_payment_product_membership, container, false)

            val productView = view.findViewById<ProductView>(R.id.productView)

            // Auto-renewing products get a per-duration unit string, and others get the plain
            // currency string.
            val unit = if (productItem.autoRenew) getString(R.string.payment_dollar_per_unit, productItem.duration) else getString(R.string.payment_dollar)
            productView.bind(productItem.title,
                productItem.description,
                unit,
                productItem.price.toString(),
                if (productItem.price > skuItem.price) skuItem.price.toString() else "",
                productItem.label,
                productItem.buttonText,
                position == 0)
            productView.setBuyClickedListener(BuyClickListener(skuItem))
            container.addView(view)
            return view
        }

        /**
         * instantiateItem returns the inflated view itself, so identity is enough to match a page
         * to its key.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }
    }

    private inner class PreDrawAligner(private val view: View, private val pager: ViewPager) : Runnable {

        /**
         * Picks the tallest first grandchild among the pager's pages; the cast requires every
         * pager child to be a ViewGroup.
         */
        override fun run() {
            // First find the child that's tallest.
            var tallestChild: View? = null
            val N = pager.childCount
            for (i in 0 until N) {
                val child = pager.getChildAt(i)
                val tab = (child as ViewGroup).getChildAt(0)
                if (tallestChild == null || tab.height > tallestChild.height) {
                    tallestChild = tab
                }
            }
            if (tallestChild == null) {
                return
            }
            // Gap between the indicator and the bottom of the tallest page.
            val indicatorY = pageIndicator?.y
            val pagerY = viewPager?.y
            // Worked example: indicator y 1500, pager y 200 and tallest page 1000 give an offset
            // of 300. At 3x density the 12dp padding is 36px, so translationY is -264 and the
            // indicator ends up 36px below the tallest page's bottom.
            val offset = indicatorY!! - (pagerY!! + tallestChild.height)
            val padding = DpUtils.dpToPx(12, tallestChild.context)
            pageIndicator?.translationY = -offset + padding
        }
    }
}

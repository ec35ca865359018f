/*
 * Opens the purchase screen the way PaymentAction launches it, then checks the listing, login for
 * a guest, verification of a granted purchase, the block outside Taiwan and the retry of a refused
 * purchase. open() builds a blank host activity, launches PaymentAction from it, and builds
 * IABPaymentActivity from the intent the host started. It then waits until three product cards are
 * laid out. cards() measures the RecyclerView at a fixed size so that its rows exist for lookup.
 * BillingClient purchases and the shared account session are cleared around each test.
 */
package com.belvodex.kktv.ui.page.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import account.AccountSession
import app.action.PaymentAction
import app.analytics2.AccountEvents
import com.android.billingclient.api.BillingClient
import app.billing.PurchaseTracker
import app.base.AppBase
import com.belvodex.kktv.R
import com.belvodex.kktv.ui.adapter.payment.ProductView
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** The purchase screen, opened by PaymentAction, against the local server and the billing stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class IABPaymentActivityTest {
    private lateinit var server: LocalServer
    /**
     * Kept in a field so a test can drive the screen's lifecycle later, as the refused-purchase
     * test does when it destroys its first screen.
     */
    private lateinit var screen: ActivityController<IABPaymentActivity>

    @Before
    fun setUp() {
        PayHost.start(RuntimeEnvironment.getApplication())
        // Purchases are cleared before and after each test so that a grant queued in one test
        // cannot complete another test's purchase.
        BillingClient.clearPurchases()
        server = LocalServer.start()
    }

    @After
    fun tearDown() {
        server.stop()
        BillingClient.clearPurchases()
        AccountSession.sharedInstance.reset()
    }

    private fun open(): IABPaymentActivity {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        // launch only records the start on the host activity; the next line reads the intent back
        // from the host's shadow.
        PaymentAction().setPaymentType(AccountEvents.PageSource.SETTING).launch(from)
        screen = Robolectric.buildActivity(IABPaymentActivity::class.java, shadowOf(from).nextStartedActivity).setup()
        val activity = screen.get()
        // The products arrive asynchronously, so this waits up to ListsHost's ten seconds for
        // exactly three cards; any other count fails here.
        ListsHost.waitFor("the packages are listed") { cards(activity).size == 3 }
        return activity
    }

    private fun cards(activity: Activity): List<ProductView> {
        val list = activity.findViewById<RecyclerView>(R.id.product_list)
        // An exact measure and layout make the RecyclerView bind its rows; without them childCount
        // stays 0. A height of 8000 px leaves room for every card.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 8000)
        // Rows that hold no ProductView are dropped, so the result lists only the product cards,
        // top to bottom.
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<ProductView>(R.id.productView) }
    }

    private fun ProductView.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * first throws when no card has this title, so a missing plan fails at the lookup.
     */
    private fun card(activity: Activity, title: String) = cards(activity).first { it.text(R.id.text_title) == title }

    private fun buy(activity: Activity, title: String) = card(activity, title).findViewById<View>(R.id.button_buy).performClick()

    /**
     * Only a dialog that is still showing counts; a dismissed latest dialog, or one without a
     * message view, gives null.
     */
    private fun dialogMessage(): String? =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun listsTheServersPackagesWithThePlayPrices() {
        ListsHost.signIn("0911000002")
        val activity = open()

        val shown = cards(activity).map { listOf(it.text(R.id.text_title), it.text(R.id.text_price), it.text(R.id.text_discount_price)) }
        // Play sells the yearly plan for 1290 against the server's 1490: shown as the discount.
        assertEquals(listOf(listOf("月繳方案", "149", ""), listOf("年繳方案", "1490", "1290"), listOf("7 天方案", "49", "")), shown)
        assertEquals("NT$ / 1 個月", card(activity, "月繳方案").text(R.id.text_unit))
        // The mask stays hidden while buying is allowed; the test outside Taiwan expects it to be
        // visible.
        assertEquals(View.GONE, card(activity, "月繳方案").findViewById<View>(R.id.view_mask).visibility)
    }

    @Test
    fun aGuestLogsInBeforeBuyingAndAFlowWithoutAGrantEndsUnpaid() {
        val activity = open()
        assertTrue(AccountSession.sharedInstance.isGuest())

        buy(activity, "月繳方案")
        // For a guest, the buy tap starts login for a result instead of a billing flow.
        val login = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)

        // Back from login as a member: the chosen plan is bought, and Play ends the flow unpaid.
        ListsHost.signIn("0911000002")
        // The RESULT_OK from login is what resumes buying the chosen plan for the member who is
        // now signed in.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        // Idling, sleeping while background work runs, then idling again delivers anything that
        // came back onto the main looper.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        // No grant was queued, so no purchase reaches the server, and the expired user's role
        // stays unchanged.
        assertTrue(server.requests("POST", "/v3/users/me/purchases").isEmpty())
        assertTrue(PayHost.owned(activity, BillingClient.ProductType.SUBS).isEmpty())
        assertEquals("expired", server.state.users["u-expired"]!!.getString("role"))
        assertNull(dialogMessage())
    }

    @Test
    fun aGrantedPurchaseIsVerifiedAcknowledgedAndMakesTheUserPremium() {
        ListsHost.signIn("0911000002")
        val activity = open()
        // The server must know the token before the client grants it; otherwise verification is
        // refused, as in the last test.
        server.state.grantPlayPurchase("token-1", "vip.monthly.149")
        BillingClient.grantNextPurchase("token-1")

        buy(activity, "月繳方案")
        ListsHost.waitFor("the success message") { dialogMessage() == "Thank you! Your membership is active." }
        // verifiedPurchases maps each token to the user the server verified it for.
        assertEquals("u-expired", server.state.verifiedPurchases["token-1"])
        assertTrue(PayHost.owned(activity, BillingClient.ProductType.SUBS).single().isAcknowledged)

        // button1 is the dialog's positive button; after pressing it, the test waits for the
        // session to turn premium.
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        ListsHost.waitFor("the session is premium") { AccountSession.sharedInstance.isPremium() }
    }

    @Test
    fun outsideTaiwanBuyingIsDisabled() {
        // The country is set before sign-in and before open, so the listing is built for it.
        server.state.setCountry("jp")
        ListsHost.signIn("0911000002")
        val activity = open()
        BillingClient.grantNextPurchase("token-2")

        val list = activity.findViewById<RecyclerView>(R.id.product_list)
        assertEquals("Plans can be bought in Taiwan only.", list.getChildAt(0).findViewById<TextView>(R.id.text_tip).text.toString())
        assertEquals(View.VISIBLE, card(activity, "月繳方案").findViewById<View>(R.id.view_mask).visibility)
        buy(activity, "月繳方案")
        // No billing flow starts, so the queued grant stays unused and nothing is owned.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(PayHost.owned(activity, BillingClient.ProductType.SUBS).isEmpty())
    }

    @Test
    fun aPurchaseTheServerRefusedIsVerifiedWhenTheExpiredMemberOpensAPageAgain() {
        ListsHost.signIn("0911000002")
        val first = open()
        BillingClient.grantNextPurchase("token-3")
        buy(first, "月繳方案")
        ListsHost.waitFor("the refusal") { dialogMessage() == "The purchase could not be confirmed. Please try again later." }
        // The refused purchase is kept by PurchaseTracker under the user id, ready to be sent
        // again later.
        assertEquals("token-3", PurchaseTracker(first, "u-expired").getPendingPurchase()!!.purchaseToken)
        ShadowDialog.getLatestDialog().dismiss()
        // The first screen is destroyed, so only the page opened next can send the pending
        // purchase.
        screen.pause().stop().destroy()

        // Play's purchase reaches the server later; the next page the member opens sends it again. The app is
        // opened anew: a process whose only screen is this page (AppBase counts screens per process).
        server.state.grantPlayPurchase("token-3", "vip.monthly.149")
        // Resets AppBase's static screen count, so the new PaymentActivity counts as the process's
        // first screen.
        ReflectionHelpers.setStaticField(AppBase::class.java, "activityCount", 0)
        Robolectric.buildActivity(PaymentActivity::class.java, Intent()).setup()
        // A fresh PurchaseTracker for the same user reads the stored pending purchase; null means
        // it was verified and cleared.
        ListsHost.waitFor("the pending purchase verified") { PurchaseTracker(first, "u-expired").getPendingPurchase() == null }
        assertEquals("u-expired", server.state.verifiedPurchases["token-3"])
        ListsHost.waitFor("the session is premium") { AccountSession.sharedInstance.isPremium() }
    }
}

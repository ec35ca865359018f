/*
 * Drives IABHelper through BillingClient and a LocalServer. setUp signs a user in, builds a bare
 * activity, records the helper's callbacks as strings in events and waits for the product list to
 * load. Each test grants a purchase both in BillingClient and on the server, buys it and waits on
 * events. It then checks the request the server received, the server's user and purchase state,
 * what BillingClient still owns, and the pending purchase left in PurchaseTracker. tearDown
 * releases the helper before stopping the server and clears purchases again so none carry into the
 * next test.
 */
package app.billing

import android.app.Activity
import account.AccountSession
import com.android.billingclient.api.BillingClient
import com.belvodex.kktv.ui.page.activity.ListsHost
import com.belvodex.kktv.ui.page.activity.PayHost
import localserver.LocalServer
import org.json.JSONObject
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
import org.robolectric.annotation.Config

/** What happens to a Play purchase after the server's answer: acknowledge or consume (a refusal keeps it pending: IABPaymentActivityTest). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class IABHelperTest {
    private lateinit var server: LocalServer
    private lateinit var activity: Activity
    private lateinit var helper: IABHelper
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        PayHost.start(RuntimeEnvironment.getApplication())
        // Cleared both here and in tearDown, so purchases granted in another test never show up as
        // owned.
        BillingClient.clearPurchases()
        server = LocalServer.start()
        ListsHost.signIn("0911000002")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        helper = IABHelper()
        helper.init(activity, object : IABHelper.Callback2 {
            // Every onConnectionChanged call adds "success" whatever the flag is. The waits
            // compare the whole list, so an extra error or disconnect entry keeps them from
            // matching.
            override fun onConnectionChanged(connected: Boolean) { events.add("success") }
            override fun onQueryError() { events.add("query error") }
            override fun onUiReady() {}
            override fun onDisconnected() { events.add("disconnected") }
            override fun onBusyStart() {}
            override fun onBusyEnd() {}
            override fun onPurchaseError() { events.add("error") }
        })
        // As the purchase screen does: restart on resume, then load.
        helper.restart()
        helper.refresh(true)
        // The wait needs all three products, because buy looks up its product by id in this list.
        ListsHost.waitFor("products") { helper.productList.size == 3 }
    }

    @After
    fun tearDown() {
        helper.release()
        server.stop()
        BillingClient.clearPurchases()
        AccountSession.sharedInstance.reset()
    }

    private fun buy(productId: String, token: String) {
        // The next purchase flow completes with this token. first throws if the product id is not
        // in the loaded list.
        BillingClient.grantNextPurchase(token)
        helper.purchaseProduct(helper.productList.first { it.details.productId == productId }.details)
    }

    @Test
    fun verifiedSubscriptionIsAcknowledgedAndVerifiedPackIsConsumed() {
        server.state.grantPlayPurchase("token-year", "vip.yearly.1290")
        buy("vip.yearly.1290", "token-year")
        // A single "success" entry after the purchase marks the point where verification has
        // finished.
        ListsHost.waitFor("subscription verified") { events == listOf("success") }

        val sent = JSONObject(server.last("POST", "/v3/users/me/purchases").body)
        assertEquals("vip.yearly.1290", sent.getString("product_id"))
        assertEquals("token-year", sent.getString("purchase_token"))
        assertTrue(sent.getString("order_id").isNotEmpty())
        assertEquals("premium", server.state.users["u-expired"]!!.getString("role"))
        // The subscription stays owned but is now acknowledged.
        assertTrue(PayHost.owned(activity, BillingClient.ProductType.SUBS).single().isAcknowledged)
        // Logged at the Play price (the server's list price is 1490).
        assertEquals(listOf(1290), PurchaseLog.amounts())

        // A one-time pack is consumed once the server has it, so it can be bought again.
        server.state.grantPlayPurchase("token-week", "vip.7days.49")
        buy("vip.7days.49", "token-week")
        // The second purchase adds a second "success" entry to the one left by the first.
        ListsHost.waitFor("pack verified") { events == listOf("success", "success") }
        assertEquals("u-expired", server.state.verifiedPurchases["token-week"])
        // A consumed pack is no longer owned, and PurchaseTracker keeps no pending purchase for
        // the user.
        assertTrue(PayHost.owned(activity, BillingClient.ProductType.INAPP).isEmpty())
        assertNull(PurchaseTracker(activity, "u-expired").getPendingPurchase())
    }

    @Test
    fun anAlreadyVerifiedPackIsConsumed() {
        // IAB006 (verified before) for a one-time pack means it is done: consumed, not kept.
        server.state.grantPlayPurchase("token-week", "vip.7days.49")
        // The token is marked verified before the purchase, so the server answers as if it had
        // seen it already. The helper must still consume the pack.
        server.state.verifiedPurchases["token-week"] = "u-expired"
        buy("vip.7days.49", "token-week")
        ListsHost.waitFor("pack consumed") { events == listOf("success") }
        assertTrue(PayHost.owned(activity, BillingClient.ProductType.INAPP).isEmpty())
        assertNull(PurchaseTracker(activity, "u-expired").getPendingPurchase())
    }
}

/*
 * Opens the membership upgrade pager and the web payment page against a local server, signed in as
 * the member these tests treat as expired. The payment host start runs before the server does.
 * Recorded purchases are cleared before and after each test, so neither test sees the other's
 * purchases. The web test reaches the page's JavaScript bridge by reflection and calls it the way
 * the page's script would.
 */
package com.belvodex.kktv.ui.page.activity

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import account.AccountSession
import app.action.MembershipUpgradeTarget
import app.analytics2.AccountEvents
import app.billing.PurchaseLog
import com.android.billingclient.api.BillingClient
import com.belvodex.kktv.R
import com.belvodex.kktv.ui.adapter.payment.ProductView
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The membership upgrade pager and the web payment page. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PaymentPagesTest {
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        PayHost.start(RuntimeEnvironment.getApplication())
        BillingClient.clearPurchases()
        server = LocalServer.start()
        ListsHost.signIn("0911000002")
    }

    @After
    fun tearDown() {
        server.stop()
        BillingClient.clearPurchases()
        AccountSession.sharedInstance.reset()
    }

    @Test
    fun theUpgradePagerShowsAPageForEachPlan() {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        MembershipUpgradeTarget().setPosition(AccountEvents.PageSource.SETTING).launch(from)
        // The upgrade target is launched from a plain activity, and the intent it started becomes
        // the pager activity's intent.
        val activity = Robolectric.buildActivity(MembershipUpgradeActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()

        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        // Plans arrive from the server, so the test waits until the adapter reports three pages
        // before reading the first.
        ListsHost.waitFor("the plans") { pager.adapter?.count == 3 }
        val first = pager.getChildAt(0).findViewById<ProductView>(R.id.productView)
        assertEquals("月繳方案", first.findViewById<TextView>(R.id.text_title).text.toString())
        assertEquals("149", first.findViewById<TextView>(R.id.text_price).text.toString())
    }

    @Test
    fun theWebPaymentPageOpensAndItsBridgeLogsTheCompletedPayment() {
        val activity = Robolectric.buildActivity(PaymentActivity::class.java, Intent()).setup().get()
        val web = shadowOf(activity.findViewById<WebView>(R.id.web_view))
        // The page loads the server's package path, with the session token and the user id sent as
        // headers.
        assertEquals(server.url() + "/package", web.lastLoadedUrl)
        assertEquals(AccountSession.sharedInstance.token, web.lastAdditionalHttpHeaders["Authorization"])
        assertEquals("u-expired", web.lastAdditionalHttpHeaders["X-User-ID"])

        // As the page's script calls it.
        val bridge = web.getJavascriptInterface("JSInterface")
        val before = server.requests("GET", "/v3/users/me").size
        // The interface method is looked up by name with one String parameter and is called with a
        // JSON price.
        bridge.javaClass.getMethod("paymentComplete", String::class.java).apply { isAccessible = true }
            .invoke(bridge, """{"price":"149"}""")
        // The price in that JSON becomes the single amount the purchase log records.
        assertEquals(listOf(149), PurchaseLog.amounts())
        // Compared with the count taken before the call, a new read of the user must arrive
        // afterwards.
        ListsHost.waitFor("the user read again") { server.requests("GET", "/v3/users/me").size > before }
    }
}

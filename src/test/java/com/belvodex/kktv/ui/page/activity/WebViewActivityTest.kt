/*
 * Tests WebViewActivity with a shadow web view whose postUrl really sends the form to the local
 * server and keeps the reply, so both the posted form and the returned page can be checked. The
 * first test launches the screen from a SharedLink for the support address and reads the account
 * and device fields of the posted form. The second opens the delete-account page and calls the
 * JavaScript bridge the activity registered. It then expects a sign-out request, an emptied token,
 * a MainActivity start on the featured link, and the screen finishing. tearDown resets the shared
 * AccountSession so a signed-in state does not carry over to the next test.
 */
package com.belvodex.kktv.ui.page.activity

import account.AccountSession
import android.app.Activity
import android.webkit.WebView
import app.action.SharedLink
import app.analytics2.CustomerReportEvent
import app.feedback.FeedbackCategory
import app.features.WebViewBridge
import com.belvodex.kktv.AppTestRunner
import com.belvodex.kktv.R
import com.belvodex.kktv.ShadowGoogleApiAvailability
import localserver.LocalServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.net.HttpURLConnection
import java.net.URL

/** The web page screen: the customer-service form posted with the device's details; the delete-account page's bridge. */
@RunWith(AppTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class, WebViewActivityTest.PostingWebView::class],
    instrumentedPackages = ["com.google.android.gms.common"])
class WebViewActivityTest {
    /** The host's browser engine as far as a form post goes: it sends the body to the address and keeps the page. */
    @Implements(WebView::class)
    class PostingWebView : ShadowWebView() {
        /**
         * Holds the response body of the last postUrl; it stays empty until a post happens.
         */
        var page = ""

        @Implementation
        protected fun postUrl(url: String, postData: ByteArray) {
            // The call blocks until the server answers, so the reply is already in page when
            // postUrl returns.
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            // use closes the output stream, which ends the request body before the reply is read.
            connection.outputStream.use { it.write(postData) }
            page = connection.inputStream.bufferedReader().readText()
        }
    }

    /**
     * JUnit creates a new instance for each test, so each test gets its own server, and tearDown
     * stops it.
     */
    private val server = LocalServer.start()

    @After
    fun tearDown() {
        AccountSession.sharedInstance.reset()
        server.stop()
    }

    private fun open(intent: android.content.Intent) = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()

    @Test
    fun theFeedbackFormIsPostedWithTheAccountAndDevice() {
        ListsHost.signIn("0911000001")
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        // launch starts the web screen from the from activity, whose shadow records the intent
        // used on the next line.
        SharedLink().setLocation(CustomerReportEvent.ReportLocation.PLAYER).setCategory(FeedbackCategory.CONTENT)
            .setUrl("https://support.videoapp.example/tw/service").launch(from)
        val screen = open(shadowOf(from).nextStartedActivity)

        // No wait is needed here, because postUrl is synchronous and the form has been posted by
        // the time setup() returns.
        val form = server.last("POST", "/tw/service").json()
        assertEquals("u-premium", form.getString("uid"))
        assertEquals("PREMIUM", form.getString("role"))
        assertEquals("Android", form.getString("os"))
        // The shadow is the PostingWebView configured on this class, so the cast holds.
        val page = shadowOf(screen.findViewById<WebView>(R.id.web_view)) as PostingWebView
        // The page text also serves as the failure message.
        assertTrue(page.page, page.page.contains("received for user u-premium"))
    }

    @Test
    fun theDeleteAccountPageSignsOutAndClosingItReturnsHome() {
        ListsHost.signIn("0911000001")
        val url = "https://support.videoapp.example/delete-account"
        // This intent is built by hand rather than through SharedLink, with an extra naming where
        // the page was opened from.
        val intent = android.content.Intent().putExtra(WebViewActivity.uriKey, url).putExtra("open_from", "delete_account")
        val screen = open(intent)
        val webView = shadowOf(screen.findViewById<WebView>(R.id.web_view))
        assertEquals(url, webView.lastLoadedUrl)

        // The page's script, on the web view's thread.
        val bridge = webView.getJavascriptInterface("JSWebAppInterface") as WebViewBridge
        bridge.onAccountDeleteSuccess()
        bridge.closeWebView()
        // Sign-out reaches the server asynchronously, so the test polls for the request.
        ListsHost.waitFor("signed out at the server") { server.last("GET", "/v3/auth/signout") != null }
        assertEquals("", AccountSession.sharedInstance.token)
        val home = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component?.className)
        // After closing, home is opened on the featured link and the web screen finishes.
        assertEquals("kktv://featured", home.dataString)
        assertTrue(screen.isFinishing)
    }
}

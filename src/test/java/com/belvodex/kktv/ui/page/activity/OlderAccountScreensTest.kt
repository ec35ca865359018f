/*
 * Covers two account screens against a local server: a pairing deep link that signs a TV in with
 * the phone's session, and the phone sign-in screen storing its user. The shared session is reset
 * before and after each test, so neither test inherits a sign-in.
 */
package com.belvodex.kktv.ui.page.activity

import account.AccountSession
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import com.belvodex.kktv.R
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The TV pairing link and the phone sign-in screen, each doing its request. */
@RunWith(com.belvodex.kktv.AppTestRunner::class)
class OlderAccountScreensTest {
    private lateinit var server: LocalServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val session get() = AccountSession.sharedInstance

    @Before
    fun setUp() {
        server = LocalServer.start()
        session.reset()
    }

    @After
    fun tearDown() {
        session.reset()
        server.stop()
    }

    @Test
    fun pairingLinkSignsTheTvIn() {
        ListsHost.signIn("0911000001")
        server.state.addPairCode("TV1234")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://streaming.example/pair/TV1234")).setPackage(app.packageName)
        // Checks that the manifest routes the https pair link to PairActivity before the activity
        // is built with an explicit class.
        assertTrue(app.packageManager.queryIntentActivities(link, 0).any { it.activityInfo.name == PairActivity::class.java.name })
        val pair = Robolectric.buildActivity(PairActivity::class.java, link.setClass(app, PairActivity::class.java)).setup().get()

        pair.findViewById<TextView>(R.id.btnLogin).performClick()
        // Once pairing succeeds, the server's state maps the pair code to the signed-in account.
        // The screen's success text is checked after that.
        ListsHost.waitFor("TV paired") { server.state.pairedCodes["TV1234"] == "u-premium" }
        ListsHost.waitFor("success shown") { pair.findViewById<TextView>(R.id.textState).text == pair.getString(R.string.login_succeed) }

        // A link with no path holds no code: the screen says so.
        val bare = Intent(Intent.ACTION_VIEW, Uri.parse("https://streaming.example")).setClass(app, PairActivity::class.java)
        val noCode = Robolectric.buildActivity(PairActivity::class.java, bare).setup().get()
        // A link with no path must end in the failure text rather than a request.
        ListsHost.waitFor("failure shown") { noCode.findViewById<TextView>(R.id.textState).text == noCode.getString(R.string.login_failed) }
    }

    @Test
    fun phoneSignInStoresTheUser() {
        val screen = Robolectric.buildActivity(TestPhoneLoginActivity::class.java).setup().get()
        // Typing the phone and confirming sends it to the internal-tokens endpoint. The screen
        // finishes with RESULT_OK once the session holds the user.
        screen.findViewById<EditText>(R.id.text_phone).setText("0911000004")
        screen.findViewById<TextView>(R.id.button_confirm).performClick()
        ListsHost.waitFor("signed in") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("u-owner2", session.user!!.id)
        assertEquals("0911000004", phoneOf(server.last("POST", "/v3/auth/internal-tokens")!!.body))
    }

    /**
     * optString yields an empty string when the key is missing, so a body without a phone fails
     * the assertion instead of throwing.
     */
    private fun phoneOf(body: String) = org.json.JSONObject(body).optString("phone")
}

/*
 * Runs the account-integration wizard against the LocalServer. setUp resets the session and signs
 * in as a guest. The test then opens AccountIntegrateActivity with the bind error body as
 * USER_DATA, sends a code to the contact shown, enters the code the server stored, and checks that
 * the wizard finishes signed in to the existing account.
 */
package com.belvodex.kktv.ui.page.activity

import account.AccountSession
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import api2.SignInRequest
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
import org.robolectric.annotation.Config

/** The integration wizard sends a code to the existing account's contact way and the right code signs in to it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AccountIntegrateActivityTest {
    private lateinit var server: LocalServer
    private val session get() = AccountSession.sharedInstance

    @Before
    fun setUp() {
        server = LocalServer.start()
        ListsHost.start(RuntimeEnvironment.getApplication())
        // Reset first, so the guest sign-in starts from an empty session.
        session.reset()
        SignInRequest().execute()
        // The wizard needs a signed-in session, and the token appears only after the asynchronous
        // sign-in answer.
        ListsHost.waitFor("signed in as a guest") { session.token.isNotEmpty() }
    }

    @After
    fun tearDown() {
        session.reset()
        server.stop()
    }

    @Test
    fun codeToTheContactWaySignsInToTheExistingAccount() {
        // The bind's error body, as AccountBindingHelper.IntegrateAction hands it on.
        val userData = """{"status":{"type":"BadRequest","subtype":"KKIDExists"},
            "data":{"id":"u-trial","email":"trial@example.com","phone":"0911000003"}}"""
        val intent = Intent(RuntimeEnvironment.getApplication(), AccountIntegrateActivity::class.java)
            .putExtra(AccountIntegrateActivity.USER_DATA, userData)
        // setup() takes the activity through create, start and resume.
        val controller = Robolectric.buildActivity(AccountIntegrateActivity::class.java, intent).setup()
        val activity = controller.get()
        // Runs the work posted during start-up so the contact field is filled before it is read.
        shadowOf(Looper.getMainLooper()).idle()

        // The email from USER_DATA is the contact shown.
        assertEquals("trial@example.com", activity.findViewById<TextView>(R.id.text_contact_way).text.toString())
        activity.findViewById<TextView>(R.id.button_next).performClick()
        // The server keeps each sent code under the user's id, so this key appears once the
        // request has been handled.
        ListsHost.waitFor("code sent") { server.state.otpCodes.containsKey("u-trial") }
        // Page 1 of the pager is the code-entry page.
        assertEquals(1, activity.findViewById<ViewPager2>(R.id.integrate_view_pager).currentItem)

        // The pager's fragments stay attached, so the resumed one is taken as the visible page.
        val page = activity.supportFragmentManager.fragments.first { it.isResumed }.requireView()
        // The code is read from the server's state, as if the user had typed it from the message.
        page.findViewById<EditText>(R.id.text_code).setText(server.state.otpCodes["u-trial"])
        page.findViewById<TextView>(R.id.button_verify).performClick()
        ListsHost.waitFor("the wizard finished") { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("u-trial", session.user!!.id)
        // Signing in to the existing account also carries over its premium or trial standing.
        assertTrue(session.isPremiumOrTrial())
    }
}

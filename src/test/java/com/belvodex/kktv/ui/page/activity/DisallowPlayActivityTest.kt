/*
 * Drives the path from a guest's play link to the sign-in prompt against LocalServer. A guest
 * signs in, and the link is resolved to the player screen. The screen that the player starts next
 * is opened as DisallowPlayActivity. The test checks that screen's text and login button, then
 * signs in a member and moves the screen through pause and resume, where it finishes with
 * RESULT_OK. tearDown resets the shared session and stops the server, so every test starts signed
 * out.
 */
package com.belvodex.kktv.ui.page.activity

import account.AccountSession
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsService
import com.belvodex.kktv.AppTestRunner
import com.belvodex.kktv.R
import com.belvodex.kktv.ShadowGoogleApiAvailability
import com.belvodex.kktv.StartHost
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A guest kept from playing (a play link for a members' episode) is asked to sign in; once signed in, the screen steps aside. */
@RunWith(AppTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class], instrumentedPackages = ["com.google.android.gms.common"])
class DisallowPlayActivityTest {
    /**
     * The server starts when the test instance is built, which JUnit does once for each test
     * method; tearDown stops it.
     */
    private val server = LocalServer.start()

    @After
    fun tearDown() {
        AccountSession.sharedInstance.reset()
        server.stop()
    }

    @Test
    fun aGuestsPlayLinkForAMembersEpisodeAsksToSignInAndTheScreenClosesOnceSignedIn() {
        val app = RuntimeEnvironment.getApplication()
        // No Google Play services on this host (no Cast): the player plays locally.
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
        ListsHost.signInGuest()
        val link = Intent(Intent.ACTION_VIEW,
            Uri.parse("https://${app.getString(R.string.deep_link_host)}/play/01000123010001-harbour"))
        // StartHost.resolve picks the screen whose intent filter takes the VIEW link, and setup
        // runs that screen through create, start and resume.
        val player = Robolectric.buildActivity(NewPlayerActivity::class.java, StartHost.resolve(app, link)).setup()
        val disallow = StartHost.nextStarted(player.get())
        // If the player started nothing, this compares against null and fails rather than
        // throwing.
        assertEquals(DisallowPlayActivity::class.java.name, disallow?.component?.className)
        val controller = Robolectric.buildActivity(DisallowPlayActivity::class.java, disallow).setup()
        val screen = controller.get()

        assertEquals(screen.getString(R.string.disallow_play_description),
            screen.findViewById<TextView>(R.id.text_description).text.toString())
        val login = screen.findViewById<View>(R.id.btn_go_to_login)
        assertEquals(View.VISIBLE, login.visibility)
        login.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        // The login click only starts LoginActivity, so the screen must still be open to react
        // when the user comes back.
        assertFalse(screen.isFinishing)

        // Back from the login screen as a member.
        ListsHost.signIn("0911000002")
        // Only the resume that follows the member's sign-in closes the screen; the resume inside
        // setup ran for a guest and left it open.
        controller.pause().resume()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The player screen is closed as well, which ends its lifecycle within this test.
        player.pause().stop().destroy()
    }
}

package com.belvodex.kktv.ui.page.activity

import account.AccountSession
import android.app.Activity
import android.view.View
import android.widget.TextView
import api2.SignInRequest
import app.action.DisallowPlayTarget
import com.belvodex.kktv.AppTestRunner
import com.belvodex.kktv.R
import com.belvodex.kktv.ShadowGoogleApiAvailability
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.model.User
import localserver.LocalServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.URL

/** A guest kept from playing is asked to sign in; once signed in, the screen steps aside for the player. */
@RunWith(AppTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class], instrumentedPackages = ["com.google.android.gms.common"])
class DisallowPlayActivityTest {
    private val server = LocalServer.start()

    @After
    fun tearDown() {
        AccountSession.sharedInstance.reset()
        server.stop()
    }

    @Test
    fun aGuestIsAskedToSignInAndTheScreenClosesOnceSignedIn() {
        SignInRequest().execute()
        ListsHost.waitFor("a guest") { AccountSession.sharedInstance.user?.role == User.Role.GUEST }
        val title = Title(JSONObject(URL(server.url() + "/v3/titles/t-series").readText()).getJSONObject("data"))
        val player = Robolectric.buildActivity(Activity::class.java).setup().get()
        DisallowPlayTarget().setTitle(title).launch(player)
        val controller = Robolectric.buildActivity(DisallowPlayActivity::class.java, shadowOf(player).nextStartedActivity).setup()
        val screen = controller.get()

        assertEquals(screen.getString(R.string.disallow_play_description),
            screen.findViewById<TextView>(R.id.text_description).text.toString())
        val login = screen.findViewById<View>(R.id.btn_go_to_login)
        assertEquals(View.VISIBLE, login.visibility)
        login.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        assertFalse(screen.isFinishing)

        // Back from the login screen as a member.
        ListsHost.signIn("0911000002")
        controller.pause().resume()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }
}

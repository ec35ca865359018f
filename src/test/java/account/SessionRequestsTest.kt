/*
 * Drives AccountSession against a LocalServer under Robolectric. Each request's effect is checked
 * on both sides: the session's token, user and stored refresh token; the server's state and
 * recorded requests; and the events posted on the EventBus. setUp starts the server before the
 * lists host and resets the session before registering the bus listener, and tearDown undoes this
 * in reverse. Requests complete asynchronously, so each test waits on a condition with
 * ListsHost.waitFor instead of asserting right after execute().
 */
package account

import api.ApiError
import api.HttpRequest
import api2.RecommendationRequest
import api2.SignInRequest
import app.analytics2.AccountTracker
import app.api.AuthorizedRequest
import app.features.LoginHistoryStore
import app.media.SessionController
import app.media.TokenVerifier
import com.belvodex.kktv.sharelibrary.library.model.User
import com.belvodex.kktv.ui.page.activity.ListsHost
import com.facebook.FacebookSdk
import eventbus.EventBus
import localserver.LocalServer
import logout.AccountDeleter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import settings.AppSettings

/**
 * The session's requests against the local server: the guest sign-in, the user re-fetch, the
 * unauthorized answer, the token check, the push registration and the sign-out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SessionRequestsTest {
    private lateinit var server: LocalServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val session get() = AccountSession.sharedInstance
    /**
     * A copy-on-write list, because events are added on the answer's thread while the test thread
     * reads them inside waitFor.
     */
    private val events = java.util.concurrent.CopyOnWriteArrayList<Any>()
    private val listener = EventBus.EventListener { events.add(it) }

    @Before
    fun setUp() {
        server = LocalServer.start()
        ListsHost.start(app)
        // The host's part the manifest merge would do (Facebook's init provider): the trackers log through it.
        FacebookSdk.setApplicationId("0")
        FacebookSdk.setClientToken("0")
        FacebookSdk.sdkInitialize(app)
        // The reset means no token from another test carries over. The unauthorized test depends
        // on starting without a valid token.
        session.reset()
        EventBus.getInstance().register(listener)
    }

    @After
    fun tearDown() {
        EventBus.getInstance().unregister(listener)
        session.reset()
        server.stop()
    }

    private fun signInAsGuest() {
        SignInRequest().execute()
        // The sign-in finishes asynchronously; a non-empty token marks the point where it is done.
        ListsHost.waitFor("signed in as a guest") { session.token.isNotEmpty() }
    }

    @Test
    fun guestSignInThenTheUserIsFetchedAgain() {
        signInAsGuest()
        assertTrue(session.isGuest())
        val guestId = session.user!!.id!!
        // The server maps each token it issued to a user id, so this ties the session's token to
        // the guest it signed in.
        assertEquals(guestId, server.state.tokens[session.token])
        // A guest holds no refresh token: the next start signs in by device id again.
        assertEquals("", AppSettings.getInstance()!!.accountPreferences.refreshToken)

        // The role changes only on the server. The session can see premium only if it fetches the
        // user again, which the test expects the recommendation request to cause.
        server.state.setRole(guestId, "premium")
        RecommendationRequest().execute()
        // The session takes the user, then posts it, on the answer's thread.
        ListsHost.waitFor("the user fetched again and posted") { events.any { it is User && it.role == User.Role.PREMIUM } }
        assertTrue(session.isPremium())
    }

    @Test
    fun unknownTokenIsUnauthorizedOnTheBus() {
        // The status message is read from the error body the server sent ("unauthorized").
        RecommendationRequest().execute()
        ListsHost.waitFor("unauthorized posted") { events.contains(AuthorizedRequest.AuthError.UNAUTHORIZED) }
    }

    @Test
    fun onlyAnExpiredTokenCallsBack() {
        signInAsGuest()
        // Counts callbacks, so the first check (with a valid token) can be shown to report
        // nothing.
        var expired = 0
        val callback = object : TokenVerifier.VerifyCallback {
            override fun onTokenExpired() {
                expired++
            }
        }
        TokenVerifier().verifyToken(callback)
        // A valid token gives no callback to wait on, so the wait is on the server recording a 200
        // answer for the verify request.
        ListsHost.waitFor("token checked") { server.last("GET", "/v3/auth/verify_token")?.status == 200 }
        assertEquals(0, expired)

        // After the server expires every token, the same check must call onTokenExpired exactly
        // once.
        server.state.expireTokens()
        TokenVerifier().verifyToken(callback)
        ListsHost.waitFor("token expiry reported") { expired == 1 }
    }

    @Test
    fun pushRegistrationCarriesTheUser() {
        signInAsGuest()
        val controller = SessionController()
        controller.openSession(object : HttpRequest.Listener {
            // connect runs only after openSession succeeds. The server then stores the
            // registration under the device id passed here.
            override fun onSuccess() = controller.connect("device-1", "fcm-token-1")
            override fun onError(error: ApiError) {}
        })
        ListsHost.waitFor("device registered") { server.state.pushDevices.containsKey("device-1") }
        val registration = server.state.pushDevices["device-1"]!!
        assertEquals("fcm-token-1", registration.optString("device_token"))
        // The registration must carry the signed-in guest's id.
        assertEquals(session.user!!.id, registration.optString("user_id"))
    }

    @Test
    fun signOutEndsTheSessionHereAndOnTheServer() {
        signInAsGuest()
        val token = session.token
        // The local state is asserted right after delete returns, while the server's sign-out is
        // waited for separately further down.
        AccountDeleter(app).delete(true, AccountTracker.LogoutReason.USER_INTERACTION)

        assertEquals("", session.token)
        // The user object is kept, but its role drops to UNKNOWN.
        assertEquals(User.Role.UNKNOWN, session.user!!.role)
        assertEquals("", AppSettings.getInstance()!!.accountPreferences.refreshToken)
        assertTrue(LoginHistoryStore(app).hasBeenLoggedOutManually)
        ListsHost.waitFor("signed out on the server") { server.last("GET", "/v3/auth/signout")?.status == 200 }
        // The sign-out carries the old token as a Bearer header, and the server no longer maps
        // that token afterwards.
        assertEquals("Bearer $token", server.last("GET", "/v3/auth/signout")!!.header("Authorization"))
        assertFalse(server.state.tokens.containsKey(token))
    }
}

/*
 * Runs sign-in, restart, token renewal and expiry, login, logout and family-link flows through the
 * app's own activities and deep links against a LocalServer. setUp resets the session, starts the
 * app's host and registers a listener that collects each User posted on the EventBus; the tests
 * use it to know when a start's last request is in. Every activity opened is kept in opened, and
 * tearDown pauses, stops and destroys each one before resetting the session and stopping the
 * server. dart() stands in for the Flutter side of an engine's data channel and records the method
 * calls the app sends to it.
 */
package com.belvodex.kktv.ui.page.activity

import account.AccountSession
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.dialog.GeneralTipDialog
import com.belvodex.kktv.AppTestRunner
import com.belvodex.kktv.R
import com.belvodex.kktv.ShadowGoogleApiAvailability
import com.belvodex.kktv.StartHost
import com.belvodex.kktv.sharelibrary.library.model.User
import eventbus.EventBus
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import localserver.LocalServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import settings.AppSettings
import java.util.concurrent.CopyOnWriteArrayList

/** Sign-in, login, logout, token expiry and the family invite, each from the app's own entry. */
@RunWith(AppTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class], instrumentedPackages = ["com.google.android.gms.common"])
class AccountJobsTest {
    private lateinit var server: LocalServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val session get() = AccountSession.sharedInstance
    /**
     * Read from the preferences on each access, so it always shows the currently stored value.
     */
    private val refreshToken get() = AppSettings.getInstance()!!.accountPreferences.refreshToken
    /**
     * Controllers opened by the test. A test that destroys one itself removes it first, so
     * tearDown does not destroy it twice.
     */
    private val opened = ArrayList<ActivityController<*>>()
    /** The users the session took from the server's answers (the user fetched again after a start's sign-in). */
    private val fetchedUsers = CopyOnWriteArrayList<Any>()
    private val userListener = EventBus.EventListener { if (it is User) fetchedUsers.add(it) }

    @Before
    fun setUp() {
        server = LocalServer.start()
        session.reset()
        StartHost.start(app)
        // Registered after the host starts, so only the users fetched during the test are
        // collected.
        EventBus.getInstance().register(userListener)
    }

    @After
    fun tearDown() {
        EventBus.getInstance().unregister(userListener)
        // Pausing, stopping and destroying each activity before the session reset ends any screen
        // work that would otherwise still be running.
        opened.forEach { it.pause().stop().destroy() }
        session.reset()
        server.stop()
    }

    /**
     * setClass sets the component on the given intent, so an intent taken from a shadow can be
     * opened as the named activity.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent.setClass(app, type)).also { opened.add(it) }.setup().get()

    /** The Dart side of an engine's data channel: records the calls the app makes. */
    private fun dart(engineId: Int, calls: MutableList<MethodCall>): MethodChannel {
        // The !! fails if the app has not yet cached an engine under that id.
        val engine: FlutterEngine = FlutterEngineCache.getInstance().get(app.getString(engineId))!!
        // Registers a handler on the messenger's peer under the data channel's name, so every call
        // the app makes on that channel is recorded and answered with success(null).
        return MethodChannel(engine.dartExecutor.binaryMessenger.peer, "com.belvodex.kktv/data_interchange").apply {
            setMethodCallHandler { call, result -> calls.add(call); result.success(null) }
        }
    }

    /** The app's start from the launcher: Splash signs the new install in as a guest and opens Main. */
    private fun startTheApp(): ActivityController<*> {
        // The launcher start opens the splash screen; the activity it starts next is read from the
        // host and opened in its place.
        val splash = StartHost.launch(app).also { opened.add(it) }
        val next = StartHost.nextStarted(splash.get())!!
        // The splash screen is paused and stopped before Main opens, as it would be in the
        // foreground handover.
        splash.pause().stop()
        return StartHost.open(next).also {
            opened.add(it)
            // The start's last answers are in: its session check and the user fetched again.
            ListsHost.waitFor("the start's requests") { server.last("GET", "/v3/auth/verify_token") != null && fetchedUsers.isNotEmpty() }
        }
    }

    @Test
    fun aGuestHoldsNoRefreshTokenAndARestartSignsTheSameGuestInAgain() {
        open(MainActivity::class.java, Intent())
        ListsHost.waitFor("signed in as a guest") { session.token.isNotEmpty() }
        // The start's last answer, the user fetched again after the sign-in, is in before the restart.
        ListsHost.waitFor("the user fetched") { fetchedUsers.isNotEmpty() }
        // A guest has a user and a token but no stored refresh token.
        assertTrue(session.isGuest())
        val guestId = session.user!!.id
        assertEquals("", refreshToken)

        // A restart: the process keeps nothing but the preferences.
        opened.removeAt(0).pause().stop().destroy()
        session.reset()
        open(MainActivity::class.java, Intent())
        ListsHost.waitFor("signed in again") { session.user?.id == guestId && session.token.isNotEmpty() }
        // Two sign-ins, the first start's and the restart's; a guest cannot be restored through a
        // refresh token.
        assertEquals(2, server.requests("POST", "/v3/auth/signin").size)
        assertTrue(server.requests("POST", "/v3/auth/refresh_token").isEmpty())
    }

    @Test
    fun aMembersRestartRestoresTheSessionThroughTheRefreshToken() {
        ListsHost.signIn("0911000001")
        val memberId = session.user!!.id
        // The session takes the user before it stores the refresh token.
        ListsHost.waitFor("the member's refresh token stored") { server.state.refreshTokens[refreshToken] == memberId }
        // Saved to check that the restore sends it and that the server then rotates it.
        val stored = refreshToken

        // A restart: the process keeps nothing but the preferences.
        session.reset()
        open(MainActivity::class.java, Intent())
        ListsHost.waitFor("session restored") { session.user?.id == memberId && session.token.isNotEmpty() }
        assertEquals(stored, JSONObject(server.last("POST", "/v3/auth/refresh_token")!!.body).optString("refresh_token"))
        assertTrue(server.requests("POST", "/v3/auth/signin").isEmpty())
        ListsHost.waitFor("user fetched") { server.last("GET", "/v3/users/me")?.status == 200 }
        // The server answered the refresh with a new refresh token, which replaced the stored one.
        assertNotEquals(stored, refreshToken)
    }

    @Test
    fun anExpiredTokenIsRenewedWithTheRefreshToken() {
        ListsHost.signIn("0911000001")
        val oldToken = session.token
        // Every token the server has issued now counts as expired.
        server.state.expireTokens()

        open(MainActivity::class.java, Intent())
        ListsHost.waitFor("token renewed") { session.token.isNotEmpty() && session.token != oldToken }
        // The session check is refused with 403 before the refresh succeeds with 200.
        assertEquals(403, server.last("GET", "/v3/auth/verify_token")!!.status)
        assertEquals(200, server.last("POST", "/v3/auth/refresh_token")!!.status)
    }

    @Test
    fun aRevokedTokenEndsInOneReturnToTheSplashScreenAndOneFreshSignIn() {
        val main = startTheApp()
        val revoked = session.token
        // With the token gone from the server's table, the next session check is answered with
        // 401.
        server.state.tokens.remove(revoked)

        // The app comes back to the front: its session check gets 401 (the server answers once the page is in front:
        // the answer's thread tells the pages that listen then).
        synchronized(server.state) { main.pause().stop().restart().resume() }
        // The activity Main starts after the refused check is the one the assertion below checks.
        val back = StartHost.nextStarted(main.get())!!
        assertEquals(SplashActivity::class.java.name, back.component?.className)
        assertEquals(401, server.last("GET", "/v3/auth/verify_token")!!.status)
        // Main leaves the foreground before the splash screen is opened from the intent it
        // started.
        main.pause().stop()
        val splash = StartHost.open(back).also { opened.add(it) }
        assertEquals(MainActivity::class.java.name, StartHost.nextStarted(splash.get())?.component?.className)
        // The new sign-in replaced the revoked token.
        assertTrue(session.token.isNotEmpty() && session.token != revoked)

        // Nothing more follows: no other splash, no other sign-in, and no sign-out of a session the server refused.
        val end = System.currentTimeMillis() + 2000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Drains every activity start still queued on the application shadow, so a second splash
        // screen would show up here.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className }.toList()
        assertFalse(started.toString(), started.contains(SplashActivity::class.java.name))
        // Two sign-ins: one at the first start and one after the return to the splash screen.
        assertEquals(2, server.requests("POST", "/v3/auth/signin").size)
        assertTrue(server.requests("GET", "/v3/auth/signout").isEmpty())
    }

    @Test
    fun aGuestsSignUpTapOpensTheLoginScreenWhichSignsInAndTheIdentityReachesDart() {
        startTheApp()
        assertTrue(session.isGuest())
        val home = ArrayList<MethodCall>()
        dart(R.string.flutter_shared_genre_engine_id, home)
        // The guest's "Sign up / Log in" on the downloads page (of a device with free space).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 1_000_000, 1_000_000)
        // The deep link is resolved to the activity that handles it, then that activity is opened.
        val list = StartHost.open(StartHost.resolve(app, Intent(Intent.ACTION_VIEW, Uri.parse("kktv://offline")))).also { opened.add(it) }
        list.get().findViewById<View>(R.id.btn_go_to_login).performClick()
        // The intent the download list started is opened as LoginActivity.
        val login = open(LoginActivity::class.java, shadowOf(list.get()).nextStartedActivity)
        assertFalse(login.isFinishing)
        // The login engine's calls are not checked; this channel is used only to send launch_login
        // as the Dart login page would.
        val loginDart = dart(R.string.flutter_shared_login_engine_id, ArrayList())

        // The arguments are the login type and the phone number the server signs in.
        loginDart.invokeMethod("launch_login", listOf("internal", "0911000003"))
        ListsHost.waitFor("login page closed") { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals("u-trial", session.user!!.id)
        ListsHost.waitFor("identity synced to Dart") {
            // The first argument is a JSON text that contains the user id in quotes.
            home.any { it.method == "sync_identity" && (it.arguments as List<*>)[0].toString().contains("\"u-trial\"") }
        }
    }

    @Test
    fun logoutLinkSignsOutHereAndOnTheServer() {
        ListsHost.signIn("0911000001")
        val token = session.token
        val home = ArrayList<MethodCall>()
        dart(R.string.flutter_shared_genre_engine_id, home)

        val login = StartHost.open(StartHost.resolve(app, Intent(Intent.ACTION_VIEW, Uri.parse("kktv://logout")))).also { opened.add(it) }
        assertTrue(login.get() is LoginActivity)
        // Token and refresh token are already cleared by the time the activity has opened.
        assertEquals("", session.token)
        assertEquals("", refreshToken)
        ListsHost.waitFor("signed out on the server") { server.last("GET", "/v3/auth/signout")?.status == 200 }
        // The sign-out request carries the session's old token, and the server then drops that
        // token.
        assertEquals("Bearer $token", server.last("GET", "/v3/auth/signout")!!.header("Authorization"))
        assertFalse(server.state.tokens.containsKey(token))
        // The Dart home page receives a deep link to the featured page after the logout.
        ListsHost.waitFor("home page sent to featured") { home.any { it.method == "deeplink" && it.arguments == "kktv://featured" } }
    }

    private fun dialogTitle(activity: MainActivity): String {
        // The answer reaches the screen on the main looper after the server has changed its state.
        ListsHost.waitFor("the dialog") { activity.supportFragmentManager.fragments.any { it is GeneralTipDialog } }
        // last() takes the newest dialog if more than one has been added.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<GeneralTipDialog>().last()
        return dialog.requireView().findViewById<TextView>(R.id.text_title).text.toString()
    }

    @Test
    fun familyLinkBindsOnceThenTheCodeIsNotValid() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://streaming.example/familyBind/FAMILY1A"))
        ListsHost.signIn("0911000002")
        val main = open(MainActivity::class.java, link)
        // The server records the family id on the user once the link has been handled.
        ListsHost.waitFor("joined on the server") { server.state.users["u-expired"]!!.optString("familyID") == "fam-1" }
        assertEquals(app.getString(R.string.family_bind_success_title), dialogTitle(main))
        // The invite code is removed from the server once it has been used.
        assertFalse(server.state.inviteCodes.containsKey("FAMILY1A"))

        // Main is destroyed and the session reset before a different account opens the same link.
        opened.removeAt(0).pause().stop().destroy()
        session.reset()
        ListsHost.signIn("0911000003")
        val again = open(MainActivity::class.java, link)
        // The second bind is refused with 400 because the code has already been used.
        ListsHost.waitFor("refused") { server.last("POST", "/v3/auth/family")?.status == 400 }
        assertEquals(app.getString(R.string.family_bind_error_title_invalid_code), dialogTitle(again))
        // The refused user's family id stays empty.
        assertEquals("", server.state.users["u-trial"]!!.optString("familyID"))
    }
}

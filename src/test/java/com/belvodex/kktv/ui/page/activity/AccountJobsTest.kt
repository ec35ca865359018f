package com.belvodex.kktv.ui.page.activity

import account.AccountSession
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import app.action.LoginAction
import app.dialog.GeneralTipDialog
import com.belvodex.kktv.AppTestRunner
import com.belvodex.kktv.R
import com.belvodex.kktv.ShadowGoogleApiAvailability
import com.belvodex.kktv.StartHost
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
import settings.AppSettings

/** Sign-in, login, logout, token expiry and the family invite, each from the app's own entry. */
@RunWith(AppTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class], instrumentedPackages = ["com.google.android.gms.common"])
class AccountJobsTest {
    private lateinit var server: LocalServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val session get() = AccountSession.sharedInstance
    private val refreshToken get() = AppSettings.getInstance()!!.accountPreferences.refreshToken
    private val opened = ArrayList<ActivityController<*>>()

    @Before
    fun setUp() {
        server = LocalServer.start()
        session.reset()
        StartHost.start(app)
    }

    @After
    fun tearDown() {
        opened.forEach { it.pause().stop().destroy() }
        session.reset()
        server.stop()
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent.setClass(app, type)).also { opened.add(it) }.setup().get()

    /** The Dart side of an engine's data channel: records the calls the app makes. */
    private fun dart(engineId: Int, calls: MutableList<MethodCall>): MethodChannel {
        val engine: FlutterEngine = FlutterEngineCache.getInstance().get(app.getString(engineId))!!
        return MethodChannel(engine.dartExecutor.binaryMessenger.peer, "com.belvodex.kktv/data_interchange").apply {
            setMethodCallHandler { call, result -> calls.add(call); result.success(null) }
        }
    }

    @Test
    fun newInstallSignsInAsGuestAndARestartRestoresTheSession() {
        open(MainActivity::class.java, Intent())
        ListsHost.waitFor("signed in as a guest") { session.token.isNotEmpty() }
        assertTrue(session.isGuest())
        val guestId = session.user!!.id
        val stored = refreshToken
        assertEquals(guestId, server.state.refreshTokens[stored])

        // A restart: the process keeps nothing but the preferences.
        opened.removeAt(0).pause().stop().destroy()
        session.reset()
        open(MainActivity::class.java, Intent())
        ListsHost.waitFor("session restored") { session.user!!.id == guestId && session.token.isNotEmpty() }
        assertEquals(stored, JSONObject(server.last("POST", "/v3/auth/refresh_token")!!.body).optString("refresh_token"))
        assertEquals(1, server.requests("POST", "/v3/auth/signin").size)
        ListsHost.waitFor("user fetched") { server.last("GET", "/v3/users/me")?.status == 200 }
        assertNotEquals(stored, refreshToken)
    }

    @Test
    fun anExpiredTokenIsRenewedWithTheRefreshToken() {
        open(MainActivity::class.java, Intent())
        ListsHost.waitFor("signed in as a guest") { session.token.isNotEmpty() }
        opened.removeAt(0).pause().stop().destroy()
        val oldToken = session.token
        server.state.expireTokens()

        open(MainActivity::class.java, Intent())
        ListsHost.waitFor("token renewed") { session.token.isNotEmpty() && session.token != oldToken }
        assertEquals(403, server.last("GET", "/v3/auth/verify_token")!!.status)
        assertEquals(200, server.last("POST", "/v3/auth/refresh_token")!!.status)
    }

    @Test
    fun launchLoginSignsInAndTheIdentityReachesDart() {
        val home = ArrayList<MethodCall>()
        dart(R.string.flutter_shared_genre_engine_id, home)
        LoginAction().launch(app)
        val login = open(LoginActivity::class.java, shadowOf(app).nextStartedActivity)
        val loginDart = dart(R.string.flutter_shared_login_engine_id, ArrayList())

        loginDart.invokeMethod("launch_login", listOf("internal", "0911000003"))
        ListsHost.waitFor("login page closed") { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals("u-trial", session.user!!.id)
        ListsHost.waitFor("identity synced to Dart") {
            home.any { it.method == "sync_identity" && (it.arguments as List<*>)[0].toString().contains("\"u-trial\"") }
        }
    }

    @Test
    fun logoutLinkSignsOutHereAndOnTheServer() {
        ListsHost.signIn("0911000001")
        val token = session.token
        val home = ArrayList<MethodCall>()
        dart(R.string.flutter_shared_genre_engine_id, home)

        open(LoginActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("kktv://logout")))
        assertEquals("", session.token)
        assertEquals("", refreshToken)
        ListsHost.waitFor("signed out on the server") { server.last("GET", "/v3/auth/signout")?.status == 200 }
        assertEquals("Bearer $token", server.last("GET", "/v3/auth/signout")!!.header("Authorization"))
        assertFalse(server.state.tokens.containsKey(token))
        ListsHost.waitFor("home page sent to featured") { home.any { it.method == "deeplink" && it.arguments == "kktv://featured" } }
    }

    private fun dialogTitle(activity: MainActivity): String {
        // The answer reaches the screen on the main looper after the server has changed its state.
        ListsHost.waitFor("the dialog") { activity.supportFragmentManager.fragments.any { it is GeneralTipDialog } }
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<GeneralTipDialog>().last()
        return dialog.requireView().findViewById<TextView>(R.id.text_title).text.toString()
    }

    @Test
    fun familyLinkBindsOnceThenTheCodeIsNotValid() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://streaming.example/familyBind/FAMILY1A"))
        ListsHost.signIn("0911000002")
        val main = open(MainActivity::class.java, link)
        ListsHost.waitFor("joined on the server") { server.state.users["u-expired"]!!.optString("familyID") == "fam-1" }
        assertEquals(app.getString(R.string.family_bind_success_title), dialogTitle(main))
        assertFalse(server.state.inviteCodes.containsKey("FAMILY1A"))

        opened.removeAt(0).pause().stop().destroy()
        session.reset()
        ListsHost.signIn("0911000003")
        val again = open(MainActivity::class.java, link)
        ListsHost.waitFor("refused") { server.last("POST", "/v3/auth/family")?.status == 400 }
        assertEquals(app.getString(R.string.family_bind_error_title_invalid_code), dialogTitle(again))
        assertEquals("", server.state.users["u-trial"]!!.optString("familyID"))
    }
}

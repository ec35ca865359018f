/*
 * Starts the app from the launcher against the local server and follows where the start leads: to
 * the home screen as a guest, to a forced-update cover on the splash screen, or to the
 * service-unavailable screen. Other tests check that home links and the back key reach the Flutter
 * side as method calls, and that a settings change from Flutter is answered with the whole
 * settings map. The last checks that the two dynamic shortcuts resolve to their screens. Each test
 * gets a fresh server and a reset account session.
 */
package com.belvodex.kktv

import account.AccountSession
import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.belvodex.kktv.ui.page.activity.MainActivity
import com.belvodex.kktv.ui.page.activity.OfflineListActivity
import com.belvodex.kktv.ui.page.activity.ServiceUnavailableActivity
import com.belvodex.kktv.ui.page.activity.TitleDetailActivity
import com.belvodex.kktv.sharelibrary.library.model.Episode
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import java.time.Duration

/** The app's start from the launcher, the home screen's links and the Flutter bridge, against the local server. */
@RunWith(AppTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class], instrumentedPackages = ["com.google.android.gms.common"])
class AppStartTest {
    private lateinit var server: LocalServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each controller a test opens is added here so that tearDown can pause, stop and destroy it;
     * a controller not added stays alive.
     */
    private val opened = ArrayList<ActivityController<*>>()

    @Before
    fun setUp() {
        server = LocalServer.start()
        AccountSession.sharedInstance.reset()
        // Runs after the reset and before any launch, so the splash screen starts on a host with
        // Play services and no custom-tabs browser.
        StartHost.start(app)
    }

    @After
    fun tearDown() {
        opened.forEach { it.pause().stop().destroy() }
        AccountSession.sharedInstance.reset()
        server.stop()
    }

    /**
     * With the default 0, it runs only the tasks already due on the main looper; a positive value
     * also moves the looper's clock forward by that much and runs what falls due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** The Dart side of the home engine's data channel: records the calls the app makes. */
    private fun dart(calls: MutableList<MethodCall> = ArrayList()): MethodChannel {
        // The !! fails the test if no engine is cached under the id from
        // flutter_shared_genre_engine_id.
        val engine = FlutterEngineCache.getInstance().get(app.getString(R.string.flutter_shared_genre_engine_id))!!
        return MethodChannel(engine.dartExecutor.binaryMessenger.peer, "com.belvodex.kktv/data_interchange").apply {
            setMethodCallHandler { call, result -> calls.add(call); result.success(null) }
        }
    }

    @Test
    fun theLauncherReachesTheHomeScreenAsAGuestAfterTheThreeStartRequests() {
        val splash = StartHost.launch(app).also { opened.add(it) }
        // Waits up to the default 10 seconds for the splash screen to start another screen.
        val next = StartHost.nextStarted(splash.get())
        assertEquals(MainActivity::class.java.name, next?.component?.className)
        for (path in listOf("/v3/service_status", "/v3/remote_config", "/v3/ads")) {
            // The path is passed as the message, so a failure names the start request that is
            // missing or didn't get 200.
            assertEquals(path, 200, server.last("GET", path)?.status)
        }
        assertEquals(200, server.last("POST", "/v3/auth/signin")?.status)
        assertTrue(AccountSession.sharedInstance.isGuest())
        assertTrue(AccountSession.sharedInstance.token.isNotEmpty())
        opened.add(StartHost.open(next!!))
    }

    @Test
    fun aMandatoryUpdateCoversTheSplashScreenAndStopsTheStart() {
        // The server now asks for at least 2.0.0, which the test expects the installed app not to
        // meet.
        server.state.setMinimumAppVersion("2.0.0")
        val splash = StartHost.launch(app).also { opened.add(it) }.get()
        // Only 3 seconds: no next screen is expected, so the wait runs to its end and returns
        // null.
        assertNull(StartHost.nextStarted(splash, 3))
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.layout_force_update).visibility)
        assertEquals(app.getString(R.string.force_update_description),
            splash.findViewById<TextView>(R.id.text_force_update_description).text.toString())
    }

    @Test
    fun maintenanceOpensTheUnavailableScreenWithTheServersMessage() {
        server.state.setServiceState("Maintenance", "Back at six")
        val splash = StartHost.launch(app).also { opened.add(it) }
        val next = StartHost.nextStarted(splash.get())
        assertEquals(ServiceUnavailableActivity::class.java.name, next?.component?.className)
        val screen = StartHost.open(next!!).also { opened.add(it) }.get()
        assertEquals(app.getString(R.string.server_maintain_name),
            screen.findViewById<TextView>(R.id.text_service_unavailable_name).text.toString())
        assertEquals("Back at six", screen.findViewById<TextView>(R.id.text_service_unavailable_description).text.toString())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.text_retry).visibility)
    }

    @Test
    fun homeLinksReachDartAsDeepLinksAndBackAsOnBackPressed() {
        val calls = ArrayList<MethodCall>()
        dart(calls)
        val history = Intent(Intent.ACTION_VIEW, Uri.parse("kktv://watch_history"))
        val collection = Intent(Intent.ACTION_VIEW, Uri.parse("https://${app.getString(R.string.deep_link_host)}/collection/c-drama"))
        val title = Intent(Intent.ACTION_VIEW, Uri.parse("https://${app.getString(R.string.deep_link_host)}/titles/t-film"))
        // The system hands each link to the screen whose filter takes it.
        for ((link, screen) in listOf(history to MainActivity::class.java, collection to MainActivity::class.java,
                title to TitleDetailActivity::class.java)) {
            // Checks the manifest's filters alone, before any screen opens: the watch-history and
            // collection links go to MainActivity, and a title link goes to TitleDetailActivity.
            val found = app.packageManager.queryIntentActivities(link, 0).map { it.activityInfo.name }
            assertEquals(link.dataString, listOf(screen.name), found)
        }

        val main = Robolectric.buildActivity(MainActivity::class.java, history).setup().also { opened.add(it) }
        // Gives the home screen, started with the history link, a second of looper time before the
        // next link arrives.
        idle(1000)
        main.newIntent(collection)
        idle()
        // The bare host, or the account page with nothing after it, leads nowhere and keeps the home screen up.
        for (bare in listOf("", "/account")) {
            main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://${app.getString(R.string.deep_link_host)}$bare")))
        }
        idle()
        main.get().onBackPressed()
        idle()
        val sent = calls.filter { it.method == "deeplink" || it.method == "on_back_pressed" }.map { it.method to it.arguments }
        // Exactly three calls in this order: the history link, the collection link, then the back
        // press with no arguments. The two bare links add nothing.
        assertEquals(listOf("deeplink" to history.dataString, "deeplink" to collection.dataString, "on_back_pressed" to null), sent)
    }

    @Test
    fun dartChangesASettingAndGetsTheWholeMapBack() {
        val settings = AppSettings.getInstance()!!
        settings.downloadSettings.isWifiOnly = true
        settings.downloadSettings.profile = Episode.Profile.HIGH
        val replies = ArrayList<Any?>()
        val reply = object : MethodChannel.Result {
            override fun success(result: Any?) { replies.add(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies.add(errorCode) }
            override fun notImplemented() { replies.add("not implemented") }
        }
        dart().invokeMethod("update_settings", mapOf("download_via_wifi" to false), reply)
        // One change per call: with several keys only the first in the order quality, Wi-Fi, PlayReady applies.
        dart().invokeMethod("update_settings", mapOf("offline_quality" to "standard", "download_via_wifi" to true), reply)
        idle()
        assertFalse(settings.downloadSettings.isWifiOnly)
        assertEquals(Episode.Profile.MEDIUM, settings.downloadSettings.profile)
        val playReady = settings.playbackPreferences.isPlayReadyEnabled
        // Worked through: the first reply carries high and false. The second call holds both
        // quality and Wi-Fi, but only quality applies, giving standard (MEDIUM) with Wi-Fi left at
        // false rather than set to true. PlayReady is read from the preferences, since neither
        // call changes it.
        assertEquals(listOf(
            mapOf("offline_quality" to "high", "download_via_wifi" to false, "enable_playready" to playReady),
            mapOf("offline_quality" to "standard", "download_via_wifi" to false, "enable_playready" to playReady)), replies)
    }

    @Test
    fun theMyVideosAndDownloadsShortcutsOpenTheirScreens() {
        val shortcuts = app.getSystemService(ShortcutManager::class.java)
        val end = System.currentTimeMillis() + 10_000
        // The shortcuts aren't there at once. This polls for up to 10 s of real time, moving the
        // looper 50 ms and sleeping 20 ms each round, until two exist.
        while (shortcuts.dynamicShortcuts.size < 2 && System.currentTimeMillis() < end) {
            idle(50)
            Thread.sleep(20)
        }
        val byId = shortcuts.dynamicShortcuts.associateBy { it.id }
        assertEquals(setOf("my", "offline"), byId.keys)
        assertEquals("My videos", byId.getValue("my").shortLabel)
        assertEquals("Downloads", byId.getValue("offline").shortLabel)
        for ((id, screen) in listOf("my" to MainActivity::class.java, "offline" to OfflineListActivity::class.java)) {
            val intent = byId.getValue(id).intent!!
            assertNotNull(intent.data)
            // Each shortcut's intent carries data and resolves through the manifest to exactly its
            // screen: "my" to MainActivity, "offline" to OfflineListActivity.
            assertEquals(id, listOf(screen.name), app.packageManager.queryIntentActivities(intent, 0).map { it.activityInfo.name })
        }
    }
}

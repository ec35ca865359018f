/*
 * Drives the offline download flow end to end against a LocalServer. Each test starts one episode
 * through DownloadAddAction, then runs the main looper with idleUntil or idleFor until
 * OfflineManager reports a status, and finally checks the server's recorded requests and the files
 * on disk. setUp first initialises the same singletons the app's start does, then installs a fresh
 * OfflineManager in App.offline, fakes free space and a Wi-Fi connection and signs in over HTTP;
 * the manager and the sign-in read those singletons, so the order matters. On this host the
 * license step cannot finish, so most tests use FAIL as the sign that a download has ended.
 */
package com.belvodex.kktv.library.offline.logic

import account.AccountSession
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import app.api.ClientInfo
import app.util.DeviceIdProvider
import app.util2.AppEnv
import network.NetworkStatusHelper
import org.robolectric.annotation.Config
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Environment
import android.os.Looper
import com.belvodex.kktv.App
import com.belvodex.kktv.R
import com.belvodex.kktv.library.offline.logic.OfflineStatusManager.DownloadStatus
import com.belvodex.kktv.sharelibrary.library.model.Title
import download.DownloadRequest
import eventbus.EventBus
import localserver.LocalServer
import network.AccountEvents
import offline.ui.DownloadAddAction
import offline.ui.DownloadObserverHub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import settings.AppSettings
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Offline downloads as the app joins them (App.offline, the title page's download action, the list's row and
 * delete calls, the connectivity receiver), against the local server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OfflineManagerTest {
    private lateinit var server: LocalServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Holds the DownloadEvents the recorder receives. Both adding and counting lock the list, so
     * posts arriving from other threads never overlap the test thread's reads.
     */
    private val events = ArrayList<OfflineManager.DownloadEvent>()
    private val recorder = EventBus.EventListener { if (it is OfflineManager.DownloadEvent) synchronized(events) { events.add(it) } }
    /**
     * The one episode id every test downloads; mediaFetched and length build their server paths
     * from it.
     */
    private val id = "e-film-1"

    @Before
    fun setUp() {
        // Started first because signIn and title() below send requests to its URL.
        server = LocalServer.start()
        // What AppBase and App set up at start.
        AppSettings.initialize(app)
        NetworkStatusHelper.init(app)
        AppEnv.init(app)
        DeviceIdProvider.init(app)
        ClientInfo.getInstance().init(app, app.getString(R.string.app_id))
        // Passing null loads the stored downloads with no completion callback; App.offline has to
        // be set before DownloadAddAction or any assertion reads it.
        App.offline = OfflineManager(app).apply { syncOfflineData(null) }
        // The host's part: room on the data partition and a Wi-Fi connection.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 1_000_000, 1_000_000)
        network(ConnectivityManager.TYPE_WIFI)
        // Registered before any download starts, so the start event is among those recorded.
        EventBus.getInstance().register(recorder)
        // Signs in as a member, so the title fetch and the play-token request carry a bearer
        // token.
        signIn("0911000001")
    }

    @After
    fun tearDown() {
        EventBus.getInstance().unregister(recorder)
        // Removes this test's downloads before the session is reset and the server stops.
        App.offline.deleteAll()
        AccountSession.getSharedInstance().reset()
        server.stop()
    }

    @Test
    fun aRequestedEpisodeDownloadsItsFilesWithProgressThenStopsAtTheLicenseTheHostCantMake() {
        DownloadAddAction().addEpisodeToDownloads(id, title("t-film"))
        idleUntil("the download to end") { App.offline.getStatus(id) == DownloadStatus.FAIL }

        // DownloadRequest is built here only for its directory, which is derived from the
        // episode's dash URL and id; that is where the manager writes the files.
        val directory = File(DownloadRequest(app, App.offline.getEpisode(id).dashUrl, id).directory)
        // Strips the media prefix so each path is also the file's path relative to the download
        // directory.
        val fetched = mediaFetched().map { it.removePrefix("/media/$id/") }
        // the MPD, the video (one rendition of the medium quality) and audio segments with their init, both subtitles
        assertTrue(fetched.containsAll(listOf("medium.mpd", "video-480/init.mp4", "video-480/8.m4s", "audio/init.mp4", "audio/8.m4s", "sub_en.vtt", "sub_zh-Hant.vtt")))
        assertEquals(listOf("/images/$id.png"), server.requests().filter { it.path.startsWith("/images/") }.map { it.path })
        // every file on disk whole (the server's Content-Length), the still under its own name
        for (path in fetched) assertEquals(path, length(path), File(directory, path).length())
        // The extra file is the still image, the only download not fetched under /media/.
        assertEquals(fetched.size + 1, directory.walk().count { it.isFile })
        // its start and at least one progress update were posted
        assertTrue(eventsOf(id) >= 2)
        // then the license step: a play token and the download manifest, then the host's MediaDrm opens no session,
        // so no license request is sent and the episode is marked failed
        assertEquals(1, server.requests("POST", "/v3/playback_tokens").size)
        assertEquals(2, server.requests("GET", "/v3/titles/t-film/episodes/$id/mezzanine/manifests").size)
        // The purpose parameter tells the download manifest apart from a playback one.
        assertEquals("download", server.last("GET", "/v3/titles/t-film/episodes/$id/mezzanine/manifests").param("purpose"))
        assertTrue(server.requests().none { it.path.startsWith("/license/") })
        assertFalse(App.offline.isDownloaded(id))
    }

    @Test
    fun pauseStopsTheEpisodeAndResumeFetchesOnlyWhatIsMissing() {
        DownloadAddAction().addEpisodeToDownloads(id, title("t-film"))
        // Waits for at least two segments, so the pause lands in the middle of the download rather
        // than before it.
        idleUntil("some segments") { mediaFetched().count { it.endsWith(".m4s") } >= 2 }
        val episode = App.offline.getEpisode(id)
        // Called on a running episode, this moves it to PAUSE, as the next assertion checks.
        App.offline.updateEpisodeStatus(episode)
        assertEquals(DownloadStatus.PAUSE, App.offline.getStatus(id))
        // the fetches in flight are cut off (their part files dropped); then nothing more comes
        idleFor(300)
        // The count is taken twice, 300 ms apart; equal counts show that no fetch started after
        // the pause.
        val atPause = mediaFetched().size
        idleFor(300)
        assertEquals(atPause, mediaFetched().size)
        val directory = File(DownloadRequest(app, episode.dashUrl, id).directory)
        // The still file is left out because it is not one of the 21 media files.
        val kept = directory.walk().filter { it.isFile && !it.name.endsWith("_still") }.map { it.relativeTo(directory).path }.toSet()
        // 21 is the whole media set, so a smaller count shows the pause came before the end.
        assertTrue(kept.size < 21)

        // resetEpisodeStatus puts the paused episode back into the download queue.
        App.offline.resetEpisodeStatus(episode)
        idleUntil("the download to end") { App.offline.getStatus(id) == DownloadStatus.FAIL }
        // all 21 files, each either kept from before the pause or fetched once after it
        val resumed = mediaFetched().drop(atPause).map { it.removePrefix("/media/$id/") }
        // Together the two checks show that nothing is missing and nothing is fetched twice. For
        // example, 5 kept plus 16 resumed gives 21, and a union of 21 means no resumed file was
        // already kept.
        assertEquals(21, kept.size + resumed.size)
        assertEquals(21, (kept + resumed).size)
    }

    @Test
    fun wifiOnlyHoldsTheDownloadOnAMobileNetworkUntilWifiComesBack() {
        // The network is switched to mobile before the add, so the first connectivity check
        // already sees a mobile network.
        network(ConnectivityManager.TYPE_MOBILE)
        AppSettings.getInstance()!!.downloadSettings.setWifiOnly(true)
        DownloadAddAction().addEpisodeToDownloads(id, title("t-film"))
        idleUntil("the hold") { App.offline.getStatus(id) == DownloadStatus.WIFI_ONLY }
        assertTrue(App.offline.isWaiting())
        // After 200 ms of idling nothing has been fetched, not even the MPD, so the hold applies
        // before the manifest is read.
        idleFor(200)
        assertTrue(mediaFetched().isEmpty())

        network(ConnectivityManager.TYPE_WIFI)
        // The receiver is called directly with the system's connectivity action; that is the path
        // by which the held download starts again.
        AccountEvents().onReceive(app, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idleUntil("the download to end") { App.offline.getStatus(id) == DownloadStatus.FAIL }
        // All 21 files were fetched after Wi-Fi returned, since none came during the hold.
        assertEquals(21, mediaFetched().size)
    }

    @Test
    fun belowTwoHundredMebibytesFreeTheDownloadStopsAsFailed() {
        // 40,000 blocks of 4096 bytes is 163,840,000 bytes, about 156 MiB, which is below the 200
        // MiB the test name sets.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 40_000, 40_000)
        DownloadAddAction().addEpisodeToDownloads(id, title("t-film"))
        idleUntil("the download to end") { App.offline.getStatus(id) == DownloadStatus.FAIL }
        idleFor(200)
        // Only the MPD was fetched, so the space check runs after the manifest and before any
        // segment.
        assertEquals(listOf("/media/$id/medium.mpd"), mediaFetched())
    }

    @Test
    fun theEpisodeDownloadingShowsAProgressNotificationThatGoesWhenItStops() {
        val film = title("t-film")
        // The shadow of the NotificationManager exposes every notification the app has posted.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        DownloadAddAction().addEpisodeToDownloads(id, film)
        idleUntil("the notification") { notifications.allNotifications.isNotEmpty() }
        // single() fails if the download posted more than one notification.
        val shown = shadowOf(notifications.allNotifications.single())
        assertEquals(app.getString(R.string.offline_downloading), shown.contentTitle)
        assertEquals(film.name, shown.contentText)
        assertTrue(shown.isOngoing)
        idleUntil("the download to end") { App.offline.getStatus(id) == DownloadStatus.FAIL }
        // A short idle lets the cancel posted on the main looper run before the check.
        idleFor(100)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun afterARestartTheStoresBringTheDownloadsBack() {
        DownloadAddAction().addEpisodeToDownloads(id, title("t-film"))
        idleUntil("the download to end") { App.offline.getStatus(id) == DownloadStatus.FAIL }

        // what App.onCreate does in a new process
        var synced = false
        // A second manager reads the same stores App.offline wrote, as a new process would.
        val restarted = OfflineManager(app)
        // The callback marks the end of the asynchronous load that idleUntil polls for.
        restarted.syncOfflineData { synced = true }
        idleUntil("the stores to load") { synced }
        assertEquals(1, restarted.getCount())
        assertEquals(DownloadStatus.FAIL, restarted.getStatus(id))
        assertEquals("t-film", restarted.getTitle(id).id)
        // An equal dash URL shows that the episode was restored from the stores, not just a
        // placeholder with the same id.
        assertEquals(App.offline.getEpisode(id).dashUrl, restarted.getEpisode(id).dashUrl)
    }

    @Test
    fun aPlayRecordDroppedOnceIsNotLoadedAgainAfterARestart() {
        // The record store is opened under its own preferences name and key "data", and seeded
        // with a JSON array holding one id that has no download.
        val records = app.getSharedPreferences("com.belvodex.kktv.library.f.b.aa", Context.MODE_PRIVATE)
        records.edit().putString("data", "[\"e-gone\"]").commit()
        var synced = false
        // The sync loads the seeded record, so the event below has something to send.
        OfflineManager(app).syncOfflineData { synced = true }
        idleUntil("the stores to load") { synced }

        // The connectivity receiver's event sends the records; one with no download is dropped.
        EventBus.getInstance().post(AccountEvents.LoginEvent())
        // The wait ends when the store is rewritten as an empty array, showing the dropped record
        // was also removed from storage.
        idleUntil("the record to leave the store") { records.getString("data", "") == "[]" }
    }

    @Test
    fun outsideTaiwanTheRequestIsRefused() {
        // The server answers requests as coming from the given country code.
        server.state.setCountry("jp")
        val failures = ArrayList<String>()
        // Only failures are recorded, each as "<id> <error>".
        val observer = object : DownloadObserverHub.DownloadObserver {
            override fun onDownloadStarted(episodeID: String) {}
            override fun onDownloadFinished(episodeID: String) {}
            override fun onDownloadFailed(episodeID: String, downloadError: DownloadObserverHub.DownloadError) { failures.add("$episodeID $downloadError") }
            override fun onProgress(episodeID: String, progress: Int) {}
            override fun onDownloadRemoved(episodeID: String) {}
        }
        DownloadObserverHub.getInstance().addObserver(observer)
        // try/finally takes the observer off the shared hub even when the wait times out, so later
        // tests don't receive its calls.
        try {
            DownloadAddAction().addEpisodeToDownloads(id, title("t-film"))
            idleUntil("the refusal") { failures.isNotEmpty() }
        } finally {
            DownloadObserverHub.getInstance().removeObserver(observer)
        }
        assertEquals(listOf("$id ILLEGAL_IP"), failures)
        assertEquals(DownloadStatus.GEO_PAUSE, App.offline.getStatus(id))
        // The refusal comes before any manifest or media request.
        assertTrue(server.requests().none { it.path.contains("/mezzanine/") || it.path.startsWith("/media/") })
    }

    private fun eventsOf(episodeId: String) = synchronized(events) { events.count { it.id == episodeId } }

    /**
     * Replaces the shadow's active network with a connected network of the given type and subtype
     * 0.
     */
    private fun network(type: Int) {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
    }

    /**
     * Posts the phone number to the server's internal-token endpoint and loads the answer's data
     * object into the shared session.
     */
    private fun signIn(phone: String) {
        val connection = URL(server.url() + "/v3/auth/internal-tokens").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(JSONObject().put("phone", phone).toString().toByteArray()) }
        val data = JSONObject(connection.inputStream.bufferedReader().readText()).getJSONObject("data")
        AccountSession.getSharedInstance().loadFromJson(data, AccountSession.LoginProvider.KKTV)
    }

    /** The title as the title page has it. */
    private fun title(titleId: String): Title {
        // Sends the session's bearer token, so signIn must have run first.
        val connection = URL(server.url() + "/v3/titles/$titleId").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer " + AccountSession.getSharedInstance().token)
        return Title(JSONObject(connection.inputStream.bufferedReader().readText()).getJSONObject("data"))
    }

    /** The episode's media paths the server answered with 200, in order. */
    private fun mediaFetched() = server.requests().filter { it.method == "GET" && it.path.startsWith("/media/$id/") && it.status == 200 }.map { it.path }

    /**
     * Opens a connection only to read its Content-Length, which is -1 when the server sends none.
     */
    private fun length(path: String) = URL(server.url() + "/media/$id/" + path).openConnection().contentLengthLong

    /**
     * Runs the main looper's pending tasks every 10 ms until done() holds, so statuses and
     * notifications posted to the main thread get handled while downloads run elsewhere. After 20
     * s it fails with a message naming what was awaited.
     */
    private fun idleUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Runs the same loop for a fixed time with no condition; the tests use it to show that nothing
     * more happens.
     */
    private fun idleFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}

/*
 * Drives the offline downloads list end to end under Robolectric against a local HTTP server. Each
 * test signs in, fetches a title and starts a download, then waits until its status turns to FAIL.
 * It then opens the list through its deep link and checks the rows, the status panel, the hand-off
 * to the player, deletion, pause and resume, and the Dart channel query. Background work only
 * advances because idleUntil alternates between running the main looper and sleeping in real time.
 * Every controller built goes into opened, so tearDown can destroy it before the downloads are
 * deleted, the session is reset and the server is stopped.
 */
package com.belvodex.kktv.ui.page.activity

import account.AccountSession
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsService
import androidx.recyclerview.widget.RecyclerView
import app.action.EpisodePlayTarget
import com.belvodex.kktv.App
import com.belvodex.kktv.AppTestRunner
import com.belvodex.kktv.R
import com.belvodex.kktv.ShadowGoogleApiAvailability
import com.belvodex.kktv.library.offline.logic.OfflineStatusManager.DownloadStatus
import com.belvodex.kktv.sharelibrary.library.model.Title
import download.DownloadRequest
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel
import localserver.LocalServer
import offline.ui.DownloadAddAction
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * The offline list as the user reaches it (the offline link of the app's shortcut) with the real App, after a
 * download through the title page's action: the files complete and the licence server refuses, so the episode
 * ends failed with all its files on disk.
 */
@RunWith(AppTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class], instrumentedPackages = ["com.google.android.gms.common"])
class OfflineListActivityTest {
    /**
     * A fresh server per test, started in setUp before any request and stopped last in tearDown.
     */
    private lateinit var server: LocalServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every activity controller a test builds, kept so tearDown can pause, stop and destroy each
     * one.
     */
    private val opened = ArrayList<ActivityController<*>>()
    /**
     * The episode downloaded in most tests; media() also filters its request paths on it.
     */
    private val id = "e-film-1"
    /**
     * Fetched in setUp after signIn, because title() sends the session token that signIn stores.
     */
    private lateinit var film: Title

    @Before
    fun setUp() {
        server = LocalServer.start()
        // Registers the same block count as total, free and available for the data directory, so
        // storage checks made during a download read a non-zero size.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 1_000_000, 1_000_000)
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Gives the connectivity service an active, connected Wi-Fi network for the download code
        // to find.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        signIn("0911000001")
        film = title("t-film")
    }

    @After
    fun tearDown() {
        // Activities go first, so nothing on screen still reads the downloads or the session that
        // the next lines remove.
        opened.forEach { it.pause().stop().destroy() }
        App.offline.deleteAll()
        AccountSession.sharedInstance.reset()
        server.stop()
    }

    @Test
    fun aDownloadFromTheTitlePageIsListedUnderItsTitleWithItsStatus() {
        // the episode row's download button on the title page
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://${app.getString(R.string.deep_link_host)}/titles/t-film"))
        // The title page is opened through its https link, and its controller is recorded for
        // tearDown.
        val page = Robolectric.buildActivity(TitleDetailActivity::class.java, link).setup().also { opened.add(it) }.get()
        val episodes = page.findViewById<RecyclerView>(R.id.recycler_title_content)
        // Rows bind only after the title loads, so this waits until some row shows its download
        // icon. The next line then requires exactly one shown icon; single throws if there are
        // none or several.
        idleUntil("the episode row") { (0 until episodes.childCount).any { episodes.getChildAt(it).findViewById<View>(R.id.image_download)?.isShown == true } }
        (0 until episodes.childCount).map { episodes.getChildAt(it).findViewById<View>(R.id.image_download) }.single { it?.isShown == true }!!.performClick()
        // The licence request is refused, so FAIL is the final status once the files are in place,
        // and it serves as the done signal.
        idleUntil("the download to end") { App.offline.getStatus(id) == DownloadStatus.FAIL }

        val list = open()
        val rows = list.findViewById<RecyclerView>(R.id.recycler_offline_item)
        // single() asserts that the title header appears exactly once among the visible rows.
        assertEquals(film.name, texts(rows, R.id.text_title_name).single())
        assertEquals(listOf(App.offline.getEpisode(id).name), texts(rows, R.id.text_name))
        assertEquals(listOf(app.getString(R.string.offline_fail)), texts(rows, R.id.text_offline_status))
        // the status panel: nothing downloaded (no licence), one to go
        assertEquals(String.format(app.getString(R.string.offline_status_not_complete), "0", "1"),
            list.findViewById<TextView>(R.id.text_offline_status).text.toString())
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.layout_offline_status).visibility)
    }

    @Test
    fun tappingTheRowHandsTheEpisodeToThePlayerWhichPlaysItRightAfterTheDownloads() {
        download()
        // A second title's episode is downloaded too, so the click below must pick the right row
        // out of several.
        DownloadAddAction().addEpisodeToDownloads("e-mini-1", title("t-mini"))
        idleUntil("the second download to end") { App.offline.getStatus("e-mini-1") == DownloadStatus.FAIL }
        val list = open()
        val rows = list.findViewById<RecyclerView>(R.id.recycler_offline_item)
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.text_name)?.text?.toString() == App.offline.getEpisode(id).name }.performClick()
        // The list starts the player itself, so the player's intent is read from the shadow rather
        // than from a live activity.
        val started = shadowOf(list).nextStartedActivity
        assertEquals(NewPlayerActivity::class.java.name, started.component?.className)
        val target = started.getParcelableExtra<EpisodePlayTarget>(EpisodePlayTarget::class.java.name)!!
        assertEquals(id, target.episode.id)
        assertEquals("t-film", target.title.id)
        assertFalse(target.isShowPrompt)
        // The downloads' play tokens never beat, so they are no running streams. No Custom Tabs on this host.
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
        // The started intent is fed to a real player activity, which is kept in opened so tearDown
        // destroys it.
        Robolectric.buildActivity(NewPlayerActivity::class.java, started).setup().also { opened.add(it) }
        // The player's first heartbeat shows that playback began, and the server must answer it
        // with 200.
        idleUntil("the player's first heartbeat") { server.last("POST", "/v3/heartbeat") != null }
        assertEquals(200, server.last("POST", "/v3/heartbeat")?.status)
    }

    @Test
    fun deletingInEditModeRemovesTheFilesAndTheRowAndClosesTheEmptyList() {
        download()
        // The download folder is worked out before the delete, while getEpisode can still find the
        // episode.
        val directory = File(DownloadRequest(app, App.offline.getEpisode(id).dashUrl, id).directory)
        val list = open()
        val rows = list.findViewById<RecyclerView>(R.id.recycler_offline_item)
        // Edit mode is entered through the menu, with a short idle so the toolbar and rows redraw
        // before a row is selected.
        shadowOf(list).clickMenuItem(R.id.offline_edit)
        idle(100)
        row(rows).performClick()
        idle(100)
        // One selected row shows as a count of "1" in the action bar title.
        assertEquals(String.format(app.getString(R.string.select_item_with_count), "1"), list.supportActionBar?.title.toString())
        shadowOf(list).clickMenuItem(R.id.offline_delete)
        // Deletion runs in the background, so the test waits for the folder to disappear. It then
        // checks the store, the adapter and that the emptied list finishes its activity.
        idleUntil("the files to go") { !directory.exists() }
        assertTrue(App.offline.isEmpty())
        assertEquals(0, rows.adapter!!.itemCount)
        assertTrue(list.isFinishing)
    }

    @Test
    fun pauseAllStopsTheDownloadAndResumeAllFinishesIt() {
        // The list is open before the download starts, so the general action button acts on a
        // running download.
        val list = open()
        val action = list.findViewById<View>(R.id.layout_offline_general_action)
        DownloadAddAction().addEpisodeToDownloads(id, film)
        // At least two segment responses prove the download is under way before it is paused.
        idleUntil("some segments") { media().count { it.endsWith(".m4s") } >= 2 }
        action.performClick()
        // The status turns to PAUSE right after the click, before any idling.
        assertEquals(DownloadStatus.PAUSE, App.offline.getStatus(id))
        // The 600 ms idle lets requests already in flight finish before the count is taken. The
        // count must then stay the same over the next 300 ms.
        idle(600)
        val atPause = media().size
        idle(300)
        assertEquals(atPause, media().size)
        // While paused, the button shows the resume drawable.
        assertEquals(R.drawable.ico_resume, shadowOf(list.findViewById<ImageView>(R.id.image_offline_general_action).drawable).createdFromResId)

        action.performClick()
        idleUntil("the download to end") { App.offline.getStatus(id) == DownloadStatus.FAIL }
        // Distinct paths are counted because a request cut off by the pause can be asked for again
        // after resume; 21 is this test's fixed expected total.
        assertEquals(21, media().toSet().size)
        // There is only one playback-token request across pause and resume, so resuming does not
        // ask for a new token.
        assertEquals(1, server.requests("POST", "/v3/playback_tokens").size)
    }

    @Test
    fun withoutDownloadsAnExpiredMemberIsOfferedAnUpgradeAndAGuestASignUp() {
        // Signs in the member this test treats as expired. With no downloads, the list hides its
        // rows and shows the sign-in panel.
        signIn("0911000002")
        var list = open()
        // A lambda rather than a value, so it looks up the button in whichever list is current
        // after list is reassigned below.
        val button = { list.findViewById<TextView>(R.id.btn_go_to_login) }
        assertEquals(View.GONE, list.findViewById<View>(R.id.recycler_offline_item).visibility)
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.need_login_view).visibility)
        assertEquals(app.getString(R.string.paid_upgrade_description), button().text.toString())

        // null signs in as a guest of this device. The freshly opened list then offers sign-up,
        // and the button leads to LoginActivity.
        signIn(null)
        list = open()
        assertEquals(app.getString(R.string.login_sign_up), button().text.toString())
        button().performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(list).nextStartedActivity.component?.className)
    }

    @Test
    fun dartAsksWhetherThereAreDownloads() {
        // The Flutter engine the app caches under this id; the test talks to it on the same
        // channel name that Dart uses.
        val engine = FlutterEngineCache.getInstance().get(app.getString(R.string.flutter_shared_genre_engine_id))!!
        val dart = MethodChannel(engine.dartExecutor.binaryMessenger.peer, "com.belvodex.kktv/data_interchange")
        val replies = ArrayList<Any?>()
        // Records each outcome in call order. An error adds its code and a missing handler adds a
        // marker string, so a wrong path fails the equality check with a readable value.
        val reply = object : MethodChannel.Result {
            override fun success(result: Any?) { replies.add(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies.add(errorCode) }
            override fun notImplemented() { replies.add("not implemented") }
        }
        // Asked once before any download and once after, with idle() letting each reply arrive;
        // the expected answers are false, then true.
        dart.invokeMethod("has_offline", null, reply)
        idle()
        DownloadAddAction().addEpisodeToDownloads(id, film)
        // Only waits for the episode to be listed, not for its download to end.
        idleUntil("the episode to be listed") { App.offline.hasEpisode(id) }
        dart.invokeMethod("has_offline", null, reply)
        idle()
        assertEquals(listOf(false, true), replies)
    }

    /** The episode's media paths the server answered, in order. */
    private fun media() = server.requests().filter { it.path.startsWith("/media/$id/") && it.status == 200 }.map { it.path }

    /**
     * Adds the shared episode and blocks until its final FAIL status, so callers start from a
     * finished download.
     */
    private fun download() {
        DownloadAddAction().addEpisodeToDownloads(id, film)
        idleUntil("the download to end") { App.offline.getStatus(id) == DownloadStatus.FAIL }
    }

    /** The list as the app's offline shortcut opens it. */
    private fun open(): OfflineListActivity {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("${app.getString(R.string.scheme)}://${app.getString(R.string.offline_host)}"))
        val list = Robolectric.buildActivity(OfflineListActivity::class.java, link).setup().also { opened.add(it) }
        // A 100 ms idle lets the list load and bind its rows before the test reads them.
        idle(100)
        return list.get()
    }

    /**
     * Collects the text of the given view from each row, keeping only views that are visible and
     * laid out with a height, so hidden or collapsed views in recycled rows are not counted.
     */
    private fun texts(rows: RecyclerView, viewId: Int) =
        (0 until rows.childCount).mapNotNull { rows.getChildAt(it).findViewById<TextView>(viewId) }
            .filter { it.visibility == View.VISIBLE && it.height > 0 }.map { it.text.toString() }

    /**
     * The single row holding an episode name; rows without text_name are skipped, and single
     * throws unless exactly one such row exists.
     */
    private fun row(rows: RecyclerView) =
        (0 until rows.childCount).map { rows.getChildAt(it) }.single { it.findViewById<View>(R.id.text_name) != null }

    /**
     * Advances the main looper's clock by the given time and runs everything that falls due; zero
     * runs only what is due now.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Polls done for up to 20 s of real time. Each round runs 10 ms of main-looper time and then
     * sleeps 10 ms, so download threads make progress between checks. On timeout, fail throws and
     * names what was awaited.
     */
    private fun idleUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            idle(10)
            Thread.sleep(10)
        }
    }

    /** A member by phone, or a guest of this device (null). */
    private fun signIn(phone: String?) {
        // A member signs in through the internal-tokens endpoint with a phone; a guest goes
        // through the sign-in endpoint.
        val connection = URL(server.url() + if (phone == null) "/v3/auth/signin" else "/v3/auth/internal-tokens").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("X-Device-ID", "device-1")
        // org.json drops a key that is put with null, so a guest's body is an empty object.
        connection.outputStream.use { it.write(JSONObject().put("phone", phone).toString().toByteArray()) }
        // The response's data object is loaded into the shared session as a sign-in with the app's
        // own login provider.
        val data = JSONObject(connection.inputStream.bufferedReader().readText()).getJSONObject("data")
        AccountSession.getSharedInstance().loadFromJson(data, AccountSession.LoginProvider.KKTV)
    }

    /** The title as the title page has it. */
    private fun title(titleId: String): Title {
        val connection = URL(server.url() + "/v3/titles/$titleId").openConnection() as HttpURLConnection
        // Sends the session token, so signIn must run first.
        connection.setRequestProperty("Authorization", "Bearer " + AccountSession.getSharedInstance().token)
        return Title(JSONObject(connection.inputStream.bufferedReader().readText()).getJSONObject("data"))
    }
}

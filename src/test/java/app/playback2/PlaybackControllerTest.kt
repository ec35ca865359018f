/*
 * Gets playback info from PlayerViewModel against the local server, starts PlaybackController with
 * its token, and records which listener callbacks fire. The first heartbeat reports "ready". The
 * server's stream limit is then set to zero, and the main looper is pumped in real time until the
 * second beat reports "limit". A further wait checks that no third heartbeat is sent after the
 * error.
 */
package app.playback2

import account.AccountSession
import android.os.Looper
import app.history.RequestController
import app.playback.PlaybackRequestFactory
import app.util.DeviceIdProvider
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.model.User
import com.belvodex.kktv.sharelibrary.library.player.PlayerViewModel
import com.belvodex.kktv.ui.page.activity.ListsHost
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import repository.DefaultRepository
import repository.RelatedTitleRepository

/** The heartbeat: every 10 s with the play token, and the server's 401 reasons mapped to their callbacks. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlaybackControllerTest {
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer.start()
        ListsHost.start(RuntimeEnvironment.getApplication())
        ListsHost.signIn("0911000001")
        // The premium role must be loaded before playback is requested.
        ListsHost.waitFor("premium") { AccountSession.sharedInstance.user?.role == User.Role.PREMIUM }
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun beatsEveryTenSecondsAndAStreamingLimitStopsItWithItsCallback() {
        val viewModel = PlayerViewModel(RelatedTitleRepository(), PlaybackRequestFactory(), DefaultRepository(), false)
        viewModel.requestPlayback(Title().apply { id = "t-series" }, Episode().apply { id = "e-s1-2" }, DeviceIdProvider.getInstance()!!)
        // Filled asynchronously once the server answers.
        ListsHost.waitFor("playback info") { viewModel.playbackLiveData.value != null }
        val info = viewModel.playbackLiveData.value!!

        val heard = ArrayList<String>()
        val controller = PlaybackController(RequestController(RuntimeEnvironment.getApplication()))
        controller.setListener(object : PlaybackErrorHandler() {
            // Returns ArrayList.add's result, which is always true.
            override fun onPlaybackReady(): Boolean = heard.add("ready")
            override fun onStreamingLimitReached(): Boolean = heard.add("limit")
        })
        // as the player screen starts it: token, device id, then the title and episode for a new token later
        controller.start(info.playbackToken, info.deviceId, info.title.id, info.episode.id)
        // Waiting on the exact list also fails the test if any other callback fires first.
        ListsHost.waitFor("first beat") { heard == listOf("ready") }
        // Taken after the first beat is seen, so it is slightly later than the beat itself.
        val first = System.currentTimeMillis()
        // The token from the playback info is sent as "playback_token".
        assertEquals(info.playbackToken, server.last("POST", "/v3/heartbeat").json().getString("playback_token"))

        // another device now uses up the account's streams
        server.state.setStreamLimit(0)
        // A 12 s cap: the 10 s interval plus a 2 s margin.
        val end = first + 12_000
        // Real time passes while posted tasks run on the main looper, so the next beat can come
        // due.
        while (heard.size < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals(listOf("ready", "limit"), heard)
        // At least 9 s rather than 10, because "first" was taken after the first beat had already
        // been sent.
        assertTrue(System.currentTimeMillis() - first >= 9_000)

        // polling stopped with the error: no further beat
        Thread.sleep(1_000)
        // Exactly two heartbeats: the first, and the one refused with the limit.
        assertEquals(2, server.requests("POST", "/v3/heartbeat").size)
    }
}

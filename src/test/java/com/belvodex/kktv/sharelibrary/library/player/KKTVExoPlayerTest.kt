/*
 * Plays an episode on KKTVExoPlayer from the LocalServer's playback MPD. play() asks a
 * PlayerViewModel for playback info and waits for it, sets the start offset, then builds the
 * player in a Robolectric activity with zh-Hant as the primary and en as the secondary subtitle
 * language. It attaches a Controller as the playback callback, prepares playback and waits until
 * the player is playing and at least two subtitle lines have arrived. Subtitle text collects in
 * lines, prefixed "1:" or "2:" by language slot, and reported video heights collect in heights, in
 * the order they came. setUp signs in and waits for the premium role before any playback request.
 */
package com.belvodex.kktv.sharelibrary.library.player

import account.AccountSession
import android.app.Activity
import app.playback.PlaybackRequestFactory
import app.playback2.BasePlaybackController
import app.util.DeviceIdProvider
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.model.User
import com.belvodex.kktv.ui.page.activity.ListsHost
import com.google.android.exoplayer2.ui.PlayerView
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
import org.robolectric.annotation.Config
import repository.DefaultRepository
import repository.RelatedTitleRepository

/** The local player on the server's playback MPD: start offset, both subtitle lines, quality, and the last-played report. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class KKTVExoPlayerTest {
    private lateinit var server: LocalServer
    /**
     * Non-empty subtitle cues, in arrival order, each marked by the slot it came through.
     */
    private val lines = ArrayList<String>()
    /**
     * Every height onVideoFormatChanged reports, in order, so tests can compare the whole
     * sequence.
     */
    private val heights = ArrayList<Long>()

    /** The screen's part: the history/overlay base with the callbacks it leaves to the screen. */
    private inner class Controller : BasePlaybackController() {
        override fun onVideoFormatChanged(bitrate: Long, height: Long) { heights.add(height) }
        override fun onProgress(position: Int, bufferPosition: Int, duration: Int) {}
        override fun onAdCountdown(countdown: Int) {}
        override fun onCompleted() {}
        override fun onBuffering() {}
    }

    @Before
    fun setUp() {
        server = LocalServer.start()
        ListsHost.start(RuntimeEnvironment.getApplication())
        ListsHost.signIn("0911000001")
        // The session fills in the user asynchronously, so the role is polled rather than read
        // once.
        ListsHost.waitFor("premium") { AccountSession.sharedInstance.user?.role == User.Role.PREMIUM }
    }

    @After
    fun tearDown() = server.stop()

    private fun play(offsetMs: Long): KKTVExoPlayer {
        val viewModel = PlayerViewModel(RelatedTitleRepository(), PlaybackRequestFactory(), DefaultRepository(), false)
        // Title and Episode carry only their ids; the view model fetches everything else from the
        // server.
        viewModel.requestPlayback(Title().apply { id = "t-series" }, Episode().apply { id = "e-s1-2" }, DeviceIdProvider.getInstance()!!)
        ListsHost.waitFor("playback info") { viewModel.playbackLiveData.value != null }
        val info = viewModel.playbackLiveData.value!!
        // The offset is set on the info's episode before the player is built, so playback starts
        // there.
        info.episode.offset = offsetMs

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val player = KKTVExoPlayer(KKTVExoPlayer.PlayerParameters().apply {
            context = activity
            playbackInfo = info
            playerView = PlayerView(activity)
            primaryLanguage = "zh-Hant"
            secondaryLanguage = "en"
        })
        player.subtitleListener = object : KKTVExoPlayer.SubtitleListener {
            // Empty strings arrive when a cue clears and are skipped, so lines holds only text.
            override fun onPrimarySubtitle(subtitle: String) { if (subtitle.isNotEmpty()) lines.add("1:$subtitle") }
            override fun onSecondarySubtitle(subtitle: String) { if (subtitle.isNotEmpty()) lines.add("2:$subtitle") }
        }
        player.playbackCallback = Controller().apply {
            attach(activity, player, null, null, info.title, info.episode, true, true)
        }
        player.preparePlayback()
        // Requires at least two non-empty cues as well as the playing state, so both slots have
        // had a chance to report.
        ListsHost.waitFor("playing") { player.state == AbstractPlayer.PlayerState.PLAYING && lines.size >= 2 }
        return player
    }

    @Test
    fun playsFromTheOffsetWithBothSubtitleLinesAndReportsTheLastPlayedPositionOnPause() {
        val player = play(12_000)

        // cues are 6 s each: 12 s is the third line of each language
        assertTrue(player.position in 12_000 until 18_000)
        // The list itself is the failure message, so a failed match shows every line received.
        assertTrue(lines.toString(), lines.contains("1:我們出發吧。"))
        assertTrue(lines.toString(), lines.any { it.startsWith("2:") })

        player.pausePlayback(null)
        ListsHost.waitFor("last played PUT") { server.requests("PUT", "/v3/users/me/last_played/t-series").isNotEmpty() }
        val body = server.last("PUT", "/v3/users/me/last_played/t-series").json()
        assertEquals("e-s1-2", body.getString("episode_id"))
        // The report is in seconds: the 12,000 ms offset is sent as 12, since the pause comes soon
        // after the start.
        assertEquals(12L, body.getLong("last_played_offset"))
        player.release()
    }

    @Test
    fun aFixedQualityCanBeTheLowestTrackAndAutoGoesBackToAdapting() {
        val player = play(0)
        // Cleared so that only the heights reported after the first selection are compared.
        heights.clear()

        // reported at once, and again once the player has switched tracks
        player.selectVideoQuality(240)
        ListsHost.waitFor("240 lines") { heights == listOf(240L, 240L) }

        // -1 goes back to automatic selection, which here settles on the 720-line track.
        player.selectVideoQuality(-1)
        ListsHost.waitFor("adapting again") { heights.lastOrNull() == 720L }
        player.release()
    }
}

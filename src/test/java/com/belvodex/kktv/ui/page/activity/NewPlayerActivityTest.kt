package com.belvodex.kktv.ui.page.activity

import account.AccountSession
import android.os.Looper
import androidx.browser.customtabs.CustomTabsService
import app.action.EpisodePlayTarget
import com.belvodex.kktv.AppTestRunner
import com.belvodex.kktv.ShadowGoogleApiAvailability
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The player screen, opened as the app opens it for an episode, plays it against the local server. */
@RunWith(AppTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class], instrumentedPackages = ["com.google.android.gms.common"])
class NewPlayerActivityTest {
    private lateinit var server: LocalServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = LocalServer.start()
        AccountSession.sharedInstance.reset()
        // No Google Play services on this host (no Cast): the player plays locally.
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
    }

    @After
    fun tearDown() {
        AccountSession.sharedInstance.reset()
        server.stop()
    }

    @Test
    fun anEpisodePlaysFromItsStartPositionAndTheServerSeesThePlayback() {
        ListsHost.signIn("0911000001")
        EpisodePlayTarget().setTitle(Title().apply { id = "t-series" }).setEpisode(Episode().apply { id = "e-s1-2" })
            .setEpisodeIndex(10).launch(app)
        val controller = Robolectric.buildActivity(NewPlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val activity = controller.get()
        ListsHost.waitFor("playing") { activity.player?.state == AbstractPlayer.PlayerState.PLAYING }
        val start = activity.player!!.position
        assertTrue("starts at the offset: $start", start in 10_000..11_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        assertTrue(activity.player!!.position >= start + 10_000)

        assertNotNull(server.last("GET", "/v3/titles/t-series/episodes/e-s1-2/mezzanine/manifests"))
        assertEquals(200, server.last("POST", "/v3/playback_tokens")?.status)
        assertEquals(200, server.last("POST", "/v3/heartbeat")?.status)
        // Leaving the screen saves where the user stopped.
        controller.pause()
        val lastPlayed = "/v3/users/me/last_played/t-series"
        ListsHost.waitFor("last played") { (server.last("PUT", lastPlayed)?.json()?.optLong("last_played_offset") ?: 0) >= 20 }
        assertEquals("e-s1-2", server.last("PUT", lastPlayed)!!.json().getString("episode_id"))
    }

    @Test
    fun atTheEndOfAnEpisodeTheNextOneStarts() {
        ListsHost.signIn("0911000001")
        EpisodePlayTarget().setTitle(Title().apply { id = "t-series" }).setEpisode(Episode().apply { id = "e-s1-1" })
            .setEpisodeIndex(40).launch(app)
        val controller = Robolectric.buildActivity(NewPlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val activity = controller.get()
        ListsHost.waitFor("playing") { activity.player?.state == AbstractPlayer.PlayerState.PLAYING }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // The player screen is single-task: the next episode comes to it as a new intent.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals("e-s1-2", next.getParcelableExtra<EpisodePlayTarget>(EpisodePlayTarget::class.java.name)!!.episode.id)
        controller.newIntent(next)
        ListsHost.waitFor("the next episode playing") {
            activity.currentState?.episode?.id == "e-s1-2" && activity.player?.state == AbstractPlayer.PlayerState.PLAYING
        }
        assertEquals("e-s1-2", server.last("POST", "/v3/playback_tokens")!!.json().getString("episode_id"))
    }
}

/*
 * Checks PlayerViewModel's answer to a playback request against the LocalServer. request() builds
 * a view model, requests one episode of a title and waits until either the playback LiveData or
 * the failure LiveData holds a value. A premium account gets playback info built from the server's
 * title, manifest, play token and subtitle files. An expired account gets a failure instead, and
 * no play token is requested.
 */
package com.belvodex.kktv.sharelibrary.library.player

import account.AccountSession
import app.playback.PlaybackRequestFactory
import app.util.DeviceIdProvider
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.model.User
import com.belvodex.kktv.ui.page.activity.ListsHost
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import repository.DefaultRepository
import repository.RelatedTitleRepository

/** The player's data: title, manifest, play token and subtitle cues from the server, or why it may not play. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlayerViewModelTest {
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer.start()
        ListsHost.start(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = server.stop()

    private fun signIn(phone: String, role: User.Role) {
        ListsHost.signIn(phone)
        // The role is polled because the session takes the user asynchronously after the sign-in.
        ListsHost.waitFor("signed in as $role") { AccountSession.sharedInstance.user?.role == role }
    }

    private fun request(episodeId: String, titleId: String = "t-series"): PlayerViewModel {
        val viewModel = PlayerViewModel(RelatedTitleRepository(), PlaybackRequestFactory(), DefaultRepository(), false)
        viewModel.requestPlayback(Title().apply { id = titleId }, Episode().apply { id = episodeId },
            DeviceIdProvider.getInstance()!!)
        // Waits for either outcome, so each test reads whichever LiveData was set.
        ListsHost.waitFor("an answer") { viewModel.playbackLiveData.value != null || viewModel.failureLiveData.value != null }
        return viewModel
    }

    @Test
    fun playbackInfoCarriesTheManifestSubtitlesAndThePlayTokenOfTheServer() {
        signIn("0911000001", User.Role.PREMIUM)
        val viewModel = request("e-s1-2")

        val info = viewModel.playbackLiveData.value!!
        assertEquals("e-s1-2", info.episode.id)
        // single() also proves that the server created exactly one playback, whose key is the
        // token handed to the player.
        assertEquals(server.state.playbacks.keys.single(), info.playbackToken)
        assertEquals(setOf("zh-Hant", "en"), info.episode.subtitleUrls.keys)
        // The premium account is given the high-quality MPD, fetched for playback.
        assertTrue(info.episode.dashUrl.endsWith("/media/e-s1-2/high.mpd?purpose=playback"))
        // the manifest's licence headers travel with it
        assertTrue(info.subtitleUrls!!["X-Custom-Data"]!!.contains("episode_id=e-s1-2"))
        val cues = viewModel.subtitleCuesByLanguageLiveData.value!!
        // The first cue of the zh-Hant track and the number of en cues come from the server's
        // subtitle files.
        assertEquals("燈亮了。", cues["zh-Hant"]!![0].text.toString())
        assertEquals(8, cues["en"]!!.size)
    }

    @Test
    fun anExpiredAccountIsOfferedTheFreeTrialOrRefusedAndAsksForNoToken() {
        signIn("0911000002", User.Role.EXPIRED)

        // a VIP episode the free trial covers, and one it does not
        assertTrue(request("e-s1-2").failureLiveData.value is PlayerViewModel.FreeTrialFailure)
        assertTrue(request("e-mini-2", "t-mini").failureLiveData.value is PlayerViewModel.NoPermissionFailure)
        // Neither refusal asked the server for a play token.
        assertTrue(server.requests("POST", "/v3/playback_tokens").isEmpty())
    }
}

/*
 * Gets playback info the way the player screen does, through PlayerViewModel against a LocalServer
 * with a signed-in user. It then turns that info into the custom data CastPlayer sends to the cast
 * receiver and checks the JSON field by field. The episode's offset and the CastData passed in set
 * the position and subtitle fields, while the token, user id and role are expected to match the
 * signed-in session. A last call with a completed episode checks that the position falls back to
 * 0.
 */
package app.cast

import account.AccountSession
import app.playback.PlaybackRequestFactory
import app.util.DeviceIdProvider
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.model.cast.CastData
import com.belvodex.kktv.sharelibrary.library.player.PlayerViewModel
import com.belvodex.kktv.ui.page.activity.ListsHost
import com.google.gson.Gson
import localserver.LocalServer
import org.json.JSONObject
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

/** What CastPlayer hands the receiver with the media: the episode, the signed-in user and the subtitle settings. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CastPlayerTest {
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer.start()
        ListsHost.start(RuntimeEnvironment.getApplication())
        ListsHost.signIn("0911000001")
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun customDataCarriesTheEpisodeTheUserAndTheSubtitleSettings() {
        // The title and episode as the player screen gets them for playback.
        val viewModel = PlayerViewModel(RelatedTitleRepository(), PlaybackRequestFactory(), DefaultRepository(), false)
        viewModel.requestPlayback(Title().apply { id = "t-series" }, Episode().apply { id = "e-s1-2" }, DeviceIdProvider.getInstance()!!)
        ListsHost.waitFor("playback info") { viewModel.playbackLiveData.value != null }
        val info = viewModel.playbackLiveData.value!!
        // The offset is in milliseconds: 95_500 ms must come out as currentTime 95, so the half
        // second is dropped rather than rounded up.
        info.episode.offset = 95_500

        // The JSON CastPlayer loads on the receiver (setContent sends Gson's form of this object).
        val sent = JSONObject(Gson().toJson(CastPlayer.buildCustomData(info.title, info.episode, CastData("zh-Hant", "en", true))))

        assertEquals(AccountSession.sharedInstance.token, sent.getString("accessToken"))
        // The second check stops an empty token on both sides from passing the equality check.
        assertTrue(sent.getString("accessToken").isNotEmpty())
        assertEquals("u-premium", sent.getString("userId"))
        assertEquals("premium", sent.getString("userRole"))
        assertEquals(95, sent.getInt("currentTime"))
        assertTrue(sent.getBoolean("isAutoPlayNextEpisode"))
        val episode = sent.getJSONObject("episode")
        assertEquals("e-s1-2", episode.getString("id"))
        // The indexes are zero-based: seriesIdx 0 and episodeIdx 1 put this episode second in the
        // title's first series.
        assertEquals(0, episode.getInt("seriesIdx"))
        assertEquals(1, episode.getInt("episodeIdx"))
        // The series title is taken from the title's first serial, matching seriesIdx 0.
        assertEquals(info.title.serials[0].name, episode.getString("seriesTitle"))
        assertEquals(info.episode.name, episode.getString("title"))
        assertEquals("t-series", episode.getJSONObject("parentTitle").getString("id"))
        val subtitles = sent.getJSONObject("castData")
        assertEquals("zh-Hant", subtitles.getString("mainSubtitle"))
        assertEquals("en", subtitles.getString("secondSubtitle"))
        assertTrue(subtitles.getBoolean("isEnableSubtitleBackground"))

        // A finished episode starts over on the receiver.
        info.episode.isComplete = true
        // isComplete overrides the 95_500 offset set earlier and makes currentTime 0. A default
        // CastData is enough here because only the position is checked.
        assertEquals(0, CastPlayer.buildCustomData(info.title, info.episode, CastData()).currentTime)
    }
}

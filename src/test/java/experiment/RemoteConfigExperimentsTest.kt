package experiment

import account.AccountSession
import androidx.browser.customtabs.CustomTabsService
import app.action.EpisodePlayTarget
import app.base.AppBase
import app.history.WatchHistoryManager
import com.amplitude.api.Amplitude
import com.amplitude.api.storedAmplitudeEvents
import com.belvodex.kktv.AppTestRunner
import com.belvodex.kktv.ShadowGoogleApiAvailability
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer
import com.belvodex.kktv.ui.page.activity.ListsHost
import com.belvodex.kktv.ui.page.activity.NewPlayerActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import localserver.LocalServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/**
 * Remote Config puts the app in the rewarded-ad group and the recommendation engine's group: a guest's free episode
 * first asks for a rewarded ad (with no ad to be had it plays on), and its related titles come from the engine.
 */
@RunWith(AppTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class], instrumentedPackages = ["com.google.android.gms.common"])
class RemoteConfigExperimentsTest {
    private val server = LocalServer.start()

    @After
    fun tearDown() {
        FirebaseRemoteConfig.setValueForTests("en16_rewardedad", null)
        FirebaseRemoteConfig.setValueForTests("en14_recommendation_source", null)
        AccountSession.sharedInstance.reset()
        // The process-wide history keeps a last-played report in flight that a test's end drops (as a new process would).
        ReflectionHelpers.setStaticField(WatchHistoryManager::class.java, "instance", null)
        server.stop()
    }

    private fun stored(type: String): List<JSONObject> =
        storedAmplitudeEvents(RuntimeEnvironment.getApplication()).filter { it.getString("event_type") == type }
            .map { it.getJSONObject("event_properties") }

    @Test
    fun theGroupsFromRemoteConfigDecideTheRewardedAdAndTheRelatedTitlesSource() {
        val app = RuntimeEnvironment.getApplication()
        FirebaseRemoteConfig.setValueForTests("en16_rewardedad", "en16_variant_rewardedad")
        FirebaseRemoteConfig.setValueForTests("en14_recommendation_source", "rdc")
        // No Google Play services on this host (no Cast): the player plays locally.
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
        ListsHost.waitFor("analytics started") { AppBase.ready }
        Amplitude.getInstance().setOffline(true)
        ListsHost.signInGuest()

        EpisodePlayTarget().setTitle(Title().apply { id = "t-film" }).setEpisode(Episode().apply { id = "e-film-1" }).launch(app)
        val player = Robolectric.buildActivity(NewPlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        ListsHost.waitFor("playing") { player.player?.state == AbstractPlayer.PlayerState.PLAYING }

        ListsHost.waitFor("the experiments reported") {
            stored("Experiment Engaged").map { it.optString("test group") }.containsAll(listOf("en16_variant_rewardedad", "rdc"))
        }
        assertEquals(200, server.last("GET", "/v3/titles/t-film/related_titles_rdc")?.status)
        assertEquals(null, server.last("GET", "/v3/titles/t-film/related_titles"))
        ListsHost.waitFor("the rewarded ad asked for") { stored("Ad Video Request Sended").isNotEmpty() }
        val request = stored("Ad Video Request Sended").last()
        assertEquals("rewarded", request.getString("ad type"))
        assertEquals("t-film", request.getString("title id"))
    }
}

package app.playback3

import account.AccountSession
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.browser.customtabs.CustomTabsService
import android.widget.TextView
import app.dialog.RatingDialog
import com.belvodex.kktv.AppTestRunner
import com.belvodex.kktv.R
import com.belvodex.kktv.ShadowGoogleApiAvailability
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.ui.page.activity.MainActivity
import localserver.LocalServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.URL
import java.time.Duration

/**
 * Watching most of a season's last episode asks the page in front for a rating, once; the latest season of a title
 * still airing does not count.
 */
@RunWith(AppTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class], instrumentedPackages = ["com.google.android.gms.common"])
class RatingPromptTest {
    private val server = LocalServer.start()

    @After
    fun tearDown() {
        AccountSession.sharedInstance.reset()
        server.stop()
    }

    /** Plays the episode from the start to 70 % of a minute, as the player reports its progress every second. */
    private fun watch(title: Title, serial: Int, episode: Int) {
        val tracker = EpisodeCompletionTracker(RuntimeEnvironment.getApplication())
        for (position in 0..42_000 step 1000) {
            tracker.onProgress(position, 60_000, title, title.serials[serial].episodes[episode])
        }
    }

    private fun ratings(page: MainActivity): List<RatingDialog> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        return page.supportFragmentManager.fragments.filterIsInstance<RatingDialog>()
    }

    @Test
    fun finishingASeasonAsksForARatingOnce() {
        val app = RuntimeEnvironment.getApplication()
        // No Google Play services on this host (no Cast); no custom-tabs browser.
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
        val page = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("kktv://featured")))
            .setup().get()
        val series = Title(JSONObject(URL(server.url() + "/v3/titles/t-series").readText()).getJSONObject("data"))

        watch(series, 1, 1)
        assertTrue(ratings(page).isEmpty())

        watch(series, 0, 2)
        val dialog = ratings(page).single()
        dialog.requireView().findViewById<TextView>(R.id.btn_positive_question).performClick()
        assertEquals(app.getString(R.string.rating_thanks), dialog.requireView().findViewById<TextView>(R.id.text_title).text.toString())

        dialog.dismissAllowingStateLoss()
        watch(series, 0, 2)
        assertTrue(ratings(page).isEmpty())
    }
}

/*
 * Plays a free episode as a guest in NewPlayerActivity against the local server. One test signs in
 * as a guest directly, pauses through the HUD button, and expects a GuideTipDialog whose action
 * button starts LoginActivity. The other starts the app through StartHost, so Splash fetches
 * remote config and signs in a guest, and then checks the player's ad tag. That tag must be the
 * server's VAST address with description_url and cust_params naming the title. Both tests wait for
 * PLAYING before acting. tearDown resets the shared session and clears WatchHistoryManager's
 * static instance so the next test builds a new one.
 */
package prompt

import account.AccountSession
import android.os.Looper
import android.view.View
import androidx.browser.customtabs.CustomTabsService
import app.action.EpisodePlayTarget
import app.dialog.GuideTipDialog
import app.history.WatchHistoryManager
import com.belvodex.kktv.AppTestRunner
import com.belvodex.kktv.R
import com.belvodex.kktv.ShadowGoogleApiAvailability
import com.belvodex.kktv.StartHost
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer
import com.belvodex.kktv.sharelibrary.library.player.KKTVExoPlayer
import com.belvodex.kktv.ui.page.activity.ListsHost
import com.belvodex.kktv.ui.page.activity.LoginActivity
import com.belvodex.kktv.ui.page.activity.NewPlayerActivity
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * A guest's free episode: it carries the in-stream ad tag and plays on without an ad; pausing it invites to sign up,
 * and the invitation's button opens the login screen.
 */
@RunWith(AppTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class], instrumentedPackages = ["com.google.android.gms.common"])
class GuestPromptTest {
    private val server = LocalServer.start()

    @After
    fun tearDown() {
        AccountSession.sharedInstance.reset()
        ReflectionHelpers.setStaticField(WatchHistoryManager::class.java, "instance", null)
        server.stop()
    }

    @Test
    fun pausingAsAGuestInvitesToSignUp() {
        val app = RuntimeEnvironment.getApplication()
        // No Google Play services on this host (no Cast): the player plays locally.
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
        ListsHost.signInGuest()
        // launch records the player intent on the application's shadow, and the next line builds
        // the activity from it.
        EpisodePlayTarget().setTitle(Title().apply { id = "t-film" }).setEpisode(Episode().apply { id = "e-film-1" }).launch(app)
        val player = Robolectric.buildActivity(NewPlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Playback starts asynchronously, so the test polls the player state.
        ListsHost.waitFor("playing") { player.player?.state == AbstractPlayer.PlayerState.PLAYING }

        player.findViewById<View>(R.id.image_hud_pause).performClick()
        // 300 ms of looper time lets the pause and the dialog it brings up settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(AbstractPlayer.PlayerState.PAUSED, player.player?.state)
        // single fails unless exactly one tip dialog is shown.
        val tip = player.supportFragmentManager.fragments.filterIsInstance<GuideTipDialog>().single()
        tip.requireView().findViewById<View>(R.id.btn_action).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(player).nextStartedActivity?.component?.className)
    }

    @Test
    fun aGuestsEpisodeCarriesTheInStreamAdTagAndPlaysOnWithoutAnAd() {
        val app = RuntimeEnvironment.getApplication()
        StartHost.start(app)
        // The app's start: Splash fetches the remote config (its in-stream ads) and signs the new install in as a guest.
        val splash = StartHost.launch(app)
        // Splash must have started a following screen, which shows its startup work finished.
        assertNotNull(StartHost.nextStarted(splash.get()))
        // Splash is taken through the rest of its lifecycle before the player starts.
        splash.pause().stop().destroy()
        assertTrue(AccountSession.sharedInstance.isGuest())
        EpisodePlayTarget().setTitle(Title().apply { id = "t-film" }).setEpisode(Episode().apply { id = "e-film-1" }).launch(app)
        val controller = Robolectric.buildActivity(NewPlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val player = controller.get()
        ListsHost.waitFor("playing") { player.player?.state == AbstractPlayer.PlayerState.PLAYING }

        val tag = (player.player as KKTVExoPlayer).parameters.adTagUri!!
        // With the query cleared, only the base address is compared, and it must point at the
        // local server's VAST file.
        assertEquals(server.url() + "/ads/vast.xml", tag.buildUpon().clearQuery().build().toString())
        assertEquals("https://streaming.example/titles/t-film", tag.getQueryParameter("description_url"))
        // cust_params can hold several pairs, so only the title's pair is checked.
        assertTrue(tag.getQueryParameter("cust_params")!!.contains("titleId=t-film"))
        // The player is destroyed so playback stops before tearDown stops the server.
        controller.pause().stop().destroy()
    }
}

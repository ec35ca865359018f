/*
 * Runs the player for a child-locked title against the local server, through its PIN pad.
 * openLocked signs in, launches the episode through EpisodePlayTarget, builds the
 * NewPlayerActivity from the intent that launch queued, and waits until the lock view is visible.
 * enter taps the pad's digit keys by their text and then confirm. shownError reads the error label
 * only while it is visible. The account session, the WatchHistoryManager singleton and the server
 * outlive a single test, so tearDown resets all three after each one.
 */
package app.childlock

import account.AccountSession
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsService
import app.action.EpisodePlayTarget
import app.history.WatchHistoryManager
import com.belvodex.kktv.AppTestRunner
import com.belvodex.kktv.R
import com.belvodex.kktv.ShadowGoogleApiAvailability
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer
import com.belvodex.kktv.ui.page.activity.ListsHost
import com.belvodex.kktv.ui.page.activity.NewPlayerActivity
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/**
 * A child-locked title opens the player behind the PIN pad, which sends the PIN to the server: a wrong one shows the
 * server's reason, the right one lets the episode play.
 */
@RunWith(AppTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class], instrumentedPackages = ["com.google.android.gms.common"])
class ChildLockControllerTest {
    /**
     * Started at construction; JUnit builds a new instance for each test method, so each test gets
     * its own server.
     */
    private val server = LocalServer.start()
    /**
     * A getter, so the application is read at each use rather than captured when the instance is
     * built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // No Google Play services on this host (no Cast): the player plays locally.
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
    }

    @After
    fun tearDown() {
        AccountSession.sharedInstance.reset()
        // Clears the static singleton by reflection so the next test builds a new manager rather
        // than reusing this test's one.
        ReflectionHelpers.setStaticField(WatchHistoryManager::class.java, "instance", null)
        server.stop()
    }

    /** Opens the locked title's episode as the app does, until the PIN pad shows. */
    private fun openLocked(phone: String): NewPlayerActivity {
        ListsHost.signIn(phone)
        // Under Robolectric, launch only records the started intent; nothing runs until the next
        // line builds the activity from it.
        EpisodePlayTarget().setTitle(Title().apply { id = "t-mini" }).setEpisode(Episode().apply { id = "e-mini-1" }).launch(app)
        // nextStartedActivity takes the intent that launch recorded, so the activity is built
        // exactly as the app would start it.
        val player = Robolectric.buildActivity(NewPlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        ListsHost.waitFor("the PIN pad") { player.findViewById<View>(R.id.view_child_lock).visibility == View.VISIBLE }
        return player
    }

    private fun enter(player: NewPlayerActivity, code: String) {
        // Every child of the pad is cast to TextView; a digit with no matching key makes first()
        // throw.
        val pad = player.findViewById<ViewGroup>(R.id.flex_layout)
        for (digit in code) {
            (0 until pad.childCount).map { pad.getChildAt(it) as TextView }
                .first { it.text.toString() == digit.toString() }.performClick()
        }
        // Confirm comes after all digits have been typed; only then is the PIN sent.
        player.findViewById<View>(R.id.button_confirm).performClick()
    }

    private fun shownError(player: NewPlayerActivity): String? {
        val label = player.findViewById<TextView>(R.id.label_wrong_code)
        // Null while the label is hidden, so callers can wait for a non-null value.
        return if (label.visibility == View.VISIBLE) label.text.toString() else null
    }

    @Test
    fun wrongPinShowsTheServersReasonAndTheRightOnePlays() {
        val player = openLocked("0911000001")
        enter(player, "0000")
        ListsHost.waitFor("the error shown") { shownError(player) != null }
        assertEquals(app.getString(R.string.child_lock_wrong_pwd), shownError(player))
        // The body of the latest POST shows that the typed digits reached the server under
        // "childlock".
        assertEquals("0000", server.last("POST", "/v3/users/me/childlock").json().getString("childlock"))
        assertNotEquals(AbstractPlayer.PlayerState.PLAYING, player.player?.state)

        // The same pad takes a second attempt after the refusal.
        enter(player, "1234")
        ListsHost.waitFor("playing") { player.player?.state == AbstractPlayer.PlayerState.PLAYING }
        // The lock view must be gone once playback runs.
        assertEquals(View.GONE, player.findViewById<View>(R.id.view_child_lock).visibility)
    }

    @Test
    fun memberWithoutPinIsAskedToSetOneUp() {
        // An account that has no PIN set, so any code gets the need-setup reason.
        val player = openLocked("0911000003")
        enter(player, "1234")
        ListsHost.waitFor("the error shown") { shownError(player) != null }
        assertEquals(app.getString(R.string.child_lock_need_setup), shownError(player))
    }
}

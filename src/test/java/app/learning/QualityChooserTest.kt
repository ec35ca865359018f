/*
 * Opens QualityChooser's popup for an episode that has sizes for 480 and 720 lines, and reads its
 * rows from the latest Robolectric PopupWindow. Each row is reduced to its label and to whether
 * its limit marker is visible. The tests compare these rows for an expired account and a premium
 * account, then click rows. The stored choice is read back through a fresh QualityPreference.
 */
package app.learning

import account.AccountSession
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.history.QualityPreference
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.User
import com.belvodex.kktv.ui.page.activity.ListsHost
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The quality menu lists the episode's qualities; HD and Full HD are for VIP accounts only. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class QualityChooserTest {
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer.start()
        ListsHost.start(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = server.stop()

    /** Opens the menu of an episode offered at 480 and 720 lines; returns (label, locked) per row and the rows. */
    private fun openMenu(): Pair<List<Pair<String, Boolean>>, List<View>> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val label = TextView(activity)
        activity.setContentView(label)
        // The originSizes keys 480 and 720 become the "480p" and "720p HD" rows after "Auto".
        val episode = Episode().apply { id = "e-s1-2"; originSizes[480] = 1000L; originSizes[720] = 2000L }
        // The same TextView serves as the anchor and as the label the chooser updates.
        QualityChooser(label).setup(activity, episode, label, activity.window, false, false)
        // The click opens the popup that the next line reads.
        label.performClick()

        // The RecyclerView is the first child of the popup's content; the casts fail if the layout
        // differs.
        val list = (shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ViewGroup).getChildAt(0) as RecyclerView
        // The list has no parent to lay it out, so it is measured and placed here for its rows to
        // be bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 600, 1600)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // "Locked" means the limit marker on that row is visible.
        return rows.map { it.findViewById<TextView>(R.id.text_quality).text.toString() to
            (it.findViewById<View>(R.id.text_play_zone_limit).visibility == View.VISIBLE) } to rows
    }

    @Test
    fun hdIsLockedForAnAccountWithoutVipAndPickingItKeepsTheQuality() {
        ListsHost.signIn("0911000002")
        // The role is loaded asynchronously after signIn.
        ListsHost.waitFor("expired") { AccountSession.sharedInstance.user?.role == User.Role.EXPIRED }
        val (rows, views) = openMenu()

        assertEquals(listOf("Auto" to false, "480p" to false, "720p HD" to true), rows)
        // Row 2 is the locked 720p row; clicking it must leave the stored quality at AUTO.
        views[2].performClick()
        // A fresh instance reads back what the chooser stored.
        assertEquals(QualityPreference.Quality.AUTO, QualityPreference(RuntimeEnvironment.getApplication()).quality)
        // Row 1 (480p) is open to this account and stores SD.
        views[1].performClick()
        assertEquals(QualityPreference.Quality.SD, QualityPreference(RuntimeEnvironment.getApplication()).quality)
    }

    @Test
    fun aVipAccountPicksHd() {
        ListsHost.signIn("0911000001")
        ListsHost.waitFor("premium") { AccountSession.sharedInstance.user?.role == User.Role.PREMIUM }
        val (rows, views) = openMenu()

        assertEquals(listOf("Auto" to false, "480p" to false, "720p HD" to false), rows)
        // Unlocked for premium, so row 2 stores HD.
        views[2].performClick()
        assertEquals(QualityPreference.Quality.HD, QualityPreference(RuntimeEnvironment.getApplication()).quality)
    }
}

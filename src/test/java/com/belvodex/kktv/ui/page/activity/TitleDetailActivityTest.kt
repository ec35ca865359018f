/*
 * Opens the title page from its links against a local server, signed in as a member. It checks the
 * episode list, the play button's hand-off to the player, and that saving the title reaches the
 * saved-titles screen. Each link is first checked to resolve to TitleDetailActivity through the
 * manifest. names() lays a list out tall enough to create all its rows.
 */
package com.belvodex.kktv.ui.page.activity

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsService
import androidx.recyclerview.widget.RecyclerView
import app.action.EpisodePlayTarget
import com.belvodex.kktv.AppTestRunner
import com.belvodex.kktv.R
import com.belvodex.kktv.ShadowGoogleApiAvailability
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem

/** The title page opened by its link: its episodes, the play button, and saving it to the list. */
@RunWith(AppTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class], instrumentedPackages = ["com.google.android.gms.common"])
class TitleDetailActivityTest {
    private lateinit var server: LocalServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = LocalServer.start()
        // No Google Play services on this host (no Cast); no browser to bind for custom tabs.
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
        ListsHost.signIn("0911000001")
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Restricts the view intent to this app and asserts that the package manager resolves it to
     * the title page.
     */
    private fun intent(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.packageName).also {
        assertTrue(app.packageManager.queryIntentActivities(it, 0).any { info -> info.activityInfo.name == TitleDetailActivity::class.java.name })
    }

    private fun names(list: RecyclerView): List<String> {
        // A 4000 px tall layout makes the RecyclerView bind every row; mapNotNull skips rows
        // without a name view.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.text_name)?.text?.toString() }
    }

    @Test
    fun titleLinkShowsEpisodesAndPlaysTheFirst() {
        val activity = Robolectric.buildActivity(TitleDetailActivity::class.java, intent("kktv://titles/t-mini")).setup().get()
        val episodes = activity.findViewById<RecyclerView>(R.id.recycler_title_content)
        // Episode names appear only once the title loads, so the test waits for the exact list.
        ListsHost.waitFor("the episodes") { names(episodes) == listOf("上集", "下集") }
        // A title on licence is shown without the invalid tag.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.group_invalid).visibility)

        activity.findViewById<TextView>(R.id.text_main_button).performClick()
        // The main button starts the player, whose target must be the title's first episode.
        val play = shadowOf(activity).nextStartedActivity
        assertEquals(NewPlayerActivity::class.java.name, play.component!!.className)
        @Suppress("DEPRECATION")
        assertEquals("e-mini-1", play.getParcelableExtra<EpisodePlayTarget>(EpisodePlayTarget::class.java.name)!!.episode.id)
    }

    @Test
    fun savingOnTheTitlePageShowsOnTheSavedTitlesScreen() {
        // The saved-titles screen is opened and paused before the title is saved, so only its
        // later resume can bring in the new entry.
        val saved = Robolectric.buildActivity(MyFavoriteActivity::class.java).setup()
        ListsHost.waitFor("the saved titles asked for") { server.last("GET", "/v3/users/me/favorite_titles") != null }
        saved.pause()

        val page = Robolectric.buildActivity(TitleDetailActivity::class.java, intent("https://streaming.example/titles/t-mini")).setup()
        // The menu action is used only after the title's name is shown, meaning the title has
        // loaded.
        ListsHost.waitFor("the title") { page.get().findViewById<TextView>(R.id.textTitle).text.isNotEmpty() }
        // The favourite menu item is passed straight to onOptionsItemSelected instead of going
        // through a real menu.
        page.get().onOptionsItemSelected(RoboMenuItem(R.id.favorite))
        // The server's favourites for the account must contain the title before the pages change
        // over.
        ListsHost.waitFor("saved on the server") { server.state.favorites["u-premium"]?.containsKey("t-mini") == true }
        page.pause()

        // Resuming the saved-titles screen must show the newly saved title in its grid.
        saved.resume()
        val grid = saved.get().findViewById<RecyclerView>(R.id.recyclerView)
        ListsHost.waitFor("the saved title") { names(grid) == listOf("海邊的夏天") }
    }
}

/*
 * Binds FavoriteButton to a bare ImageView and a Title built from JSON, then clicks it. Each test
 * signs in and registers a listener on the shared EventBus that records FavoritesModifiedEvent.
 * The title's flag and the event are checked straight after the click. The server's per-user
 * favorites map is polled until the request lands. The listener is unregistered in tearDown so
 * that its events do not leak into later tests.
 */
package app.favorite

import android.widget.ImageView
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.ui.page.activity.ListsHost
import eventbus.EventBus
import events.FavoritesModifiedEvent
import localserver.LocalServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The favorite button flips at once, tells the saved-titles screen, and takes the flip back if the server refuses. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FavoriteButtonTest {
    private lateinit var server: LocalServer
    private val modified = ArrayList<Any>()
    /**
     * Keeps only FavoritesModifiedEvent, so modified.size counts flips.
     */
    private val listener = EventBus.EventListener { if (it is FavoritesModifiedEvent) modified.add(it) }

    @Before
    fun setUp() {
        server = LocalServer.start()
        ListsHost.start(RuntimeEnvironment.getApplication())
        ListsHost.signIn("0911000001")
        EventBus.getInstance().register(listener)
    }

    @After
    fun tearDown() {
        EventBus.getInstance().unregister(listener)
        server.stop()
    }

    private fun button(id: String): Pair<ImageView, Title> {
        val view = ImageView(RuntimeEnvironment.getApplication())
        // The id also serves as the title text.
        val title = Title(JSONObject("""{"id":"$id","title":"$id"}"""))
        FavoriteButton(view).bind(title)
        return view to title
    }

    @Test
    fun tapSavesAndUnsavesOnTheServer() {
        val (view, title) = button("t-film")
        view.performClick()
        assertTrue(title.isFavorite)
        // One event per click, recorded before the server has answered.
        assertEquals(1, modified.size)
        // Keyed by user, then by title id; the "== true" keeps waiting while the user has no entry
        // yet, because "?." then gives null.
        ListsHost.waitFor("saved on the server") { server.state.favorites["u-premium"]?.containsKey("t-film") == true }

        view.performClick()
        assertFalse(title.isFavorite)
        // Compared with false rather than "!= true": the user's map must still exist and simply
        // lack the title.
        ListsHost.waitFor("removed on the server") { server.state.favorites["u-premium"]?.containsKey("t-film") == false }
        assertEquals(2, modified.size)
    }

    @Test
    fun refusedSaveIsTakenBack() {
        // An id the local server refuses to save, so the flag is set at once and reverted when the
        // reply comes back.
        val (view, title) = button("t-unknown")
        view.performClick()
        assertTrue(title.isFavorite)
        ListsHost.waitFor("the flip taken back") { !title.isFavorite }
    }
}

/*
 * Opens ShareHelper's share dialog on a small AppCompat page, taps an item, then checks the intent
 * the page starts. The story share must start an Instagram story intent whose FileProvider URI is
 * backed by a cover written to files/title_share.jpeg. "More" must start a chooser around a send
 * intent whose text is the title's link. The cover is served by the local server, started fresh
 * for each test.
 */
package com.belvodex.kktv.library.helper.title

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.ui.page.activity.ListsHost
import localserver.LocalServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Sharing a title: the story share writes the cover to a file it hands over; "more" offers the title's link. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ShareHelperTest {
    private lateinit var server: LocalServer
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Set before super.onCreate, so AppCompatActivity starts with the app's theme.
     */
    class Page : AppCompatActivity() {
        override fun onCreate(savedInstanceState: android.os.Bundle?) {
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
        }
    }

    @Before
    fun setUp() {
        server = LocalServer.start()
        ListsHost.start(app)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Only the id, title, cover URL and country are given; the cover points at an image on the
     * local server.
     */
    private fun title() = Title(JSONObject().put("id", "t-mini").put("title", "海邊的夏天")
        .put("cover", server.url() + "/images/t-mini-cover.png").put("country", JSONObject().put("id", "tw").put("name", "台灣")))

    /** Taps an item of the share dialog (an AppCompat one, which Robolectric's alert-dialog shadow doesn't track). */
    private fun pick(item: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(null, item, it.getItemIdAtPosition(item)) }

    @Test
    fun storyShareWritesTheCoverAndHandsItOver() {
        // Registers an activity that takes the story action with image/jpeg data, so an app able
        // to receive the story share is installed.
        val instagram = ComponentName("com.instagram.android", "com.instagram.android.StoryActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(instagram)
        shadowOf(app.packageManager).addIntentFilterForActivity(instagram,
            IntentFilter("com.instagram.share.ADD_TO_STORY").apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("image/jpeg") })
        val page = Robolectric.buildActivity(Page::class.java).setup().get()

        ShareHelper(page).showShareDialog(title())
        pick(1)

        // The story intent isn't started by the time the tap returns, so the test waits for it
        // before taking it.
        ListsHost.waitFor("the story share") { shadowOf(page).peekNextStartedActivity() != null }
        val story = shadowOf(page).nextStartedActivity
        assertEquals("com.instagram.share.ADD_TO_STORY", story.action)
        @Suppress("DEPRECATION")
        val uri = story.getParcelableExtra<Uri>("interactive_asset_uri")!!
        // The image goes out as a content URI under the app's FileProvider authority, backed by a
        // non-empty file in the page's files directory.
        assertEquals("com.belvodex.kktv.FileProvider", uri.authority)
        assertTrue(File(page.filesDir, "title_share.jpeg").length() > 0)
    }

    @Test
    fun moreOffersTheTitleLink() {
        val page = Robolectric.buildActivity(Page::class.java).setup().get()
        ShareHelper(page).showShareDialog(title())
        // Same position as in the story test, but with no activity taking the story action
        // installed; the test expects this tap to start a chooser.
        pick(1)

        val chooser = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://streaming.example/titles/t-mini", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}

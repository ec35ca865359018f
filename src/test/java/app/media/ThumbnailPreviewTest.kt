/*
 * Fetches the thumbnail VTT through PlayerViewModel and hands its cues and URL to
 * ThumbnailPreview, along with a frame, an image view and a time label. The test then scrubs a
 * seek view 1000 px wide. NATIVE graphics mode makes bitmaps hold real pixels, so getPixel can
 * check which sprite tile was cut. The tile is loaded asynchronously, so each check first waits
 * for a BitmapDrawable. A second scrub after hide checks that the popup reappears.
 */
package app.media

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.playback.PlaybackRequestFactory
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.player.PlayerViewModel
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import repository.DefaultRepository
import repository.RelatedTitleRepository

/** Scrubbing the seek bar shows the sprite tile of that moment from the thumbnail VTT. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThumbnailPreviewTest {
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer.start()
        ListsHost.start(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun theTileOfTheScrubbedSecondIsCutFromTheSprite() {
        // The thumbnail URL points at the local server's VTT for this episode.
        val episode = Episode().apply { id = "e-s1-2"; thumbnailUrl = server.url() + "/media/e-s1-2/thumbs.vtt" }
        val viewModel = PlayerViewModel(RelatedTitleRepository(), PlaybackRequestFactory(), DefaultRepository(), false)
        viewModel.fetchThumbnail(episode, false)
        // The cues arrive asynchronously through the LiveData.
        ListsHost.waitFor("thumbnail cues") { viewModel.subtitleCuesLiveData.value != null }

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val frame = FrameLayout(activity)
        val image = ImageView(activity)
        val time = TextView(activity)
        val seekBar = View(activity)
        // A 1000 × 20 seek bar in the content view, passed to updateProgress as the view being
        // scrubbed.
        activity.setContentView(FrameLayout(activity).apply { addView(frame); addView(seekBar, 1000, 20) })
        val preview = ThumbnailPreview(activity)
        // Views are bound before thumbnails are set, and both happen before any progress update.
        preview.bindViews(frame, image, time)
        preview.setThumbnails(episode.thumbnailUrl, viewModel.subtitleCuesLiveData.value!!)

        // 47 800 ms of a 48 000 ms duration.
        preview.updateProgress(seekBar, 47_800, 48_000)
        ListsHost.waitFor("the tile") { image.drawable is BitmapDrawable }

        // 47.8 s is shown as 00:47, with the fraction dropped.
        assertEquals("00:47", time.text.toString())
        val tile = (image.drawable as BitmapDrawable).bitmap
        // Each tile is 160 × 90; the pixel below is read at its centre, (80, 45).
        assertEquals(160, tile.width)
        assertEquals(90, tile.height)
        // the sprite is 4 tiles wide, a tile per 5 s: 45 s is tile 9, which the server paints 0x203040 + 9 * 0x181008
        assertEquals(0xFF000000.toInt() or (0x203040 + 9 * 0x181008), tile.getPixel(80, 45))

        // Once the seek ends the popup hides; scrubbing again within the same five seconds shows it again.
        preview.hide()
        // 46 000 ms falls in the same 45–50 s tile as before.
        preview.updateProgress(seekBar, 46_000, 48_000)
        // The frame is visible at once, before the tile has loaded again.
        assertEquals(View.VISIBLE, frame.visibility)
        ListsHost.waitFor("the tile again") { image.drawable is BitmapDrawable }
    }
}

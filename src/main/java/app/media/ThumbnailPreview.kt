/*
 * Shows a seek-bar preview popup. WebVTT thumbnail cues become crop rectangles keyed by second,
 * and their sprite images are preloaded with Glide. On each progress change the matching tile is
 * cropped into the ImageView, the popup slides within the screen margins and the time label
 * updates. bindViews must run first, because clearing the image dereferences the bound ImageView.
 */
package app.media

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.util.TimeFormatter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.Target
import com.google.android.exoplayer2.text.webvtt.WebvttCue
import image.CropTransformation

internal class ThumbnailPreview(
    private val context: Context,
    private val leftMargin: Int = 0,
    private val rightMargin: Int = 0
) {
    private var layoutFrame: View? = null
    private var thumbnailView: ImageView? = null
    private var progressText: TextView? = null

    /**
     * Raw cues from the last setThumbnails call; tiles is rebuilt from them and, as a
     * LinkedHashMap, keeps cue order.
     */
    private val cues: MutableList<WebvttCue> = ArrayList()
    private var thumbnailUrl = ""
    /**
     * -1 means no position is shown yet; currentUrl holds the sprite last requested, so the same
     * image isn't loaded twice in a row.
     */
    private var lastSecond = -1
    private var currentUrl = ""
    private val tiles: MutableMap<Int, Tile> = LinkedHashMap()

    /**
     * On a destroyed Activity, Glide is not called, so the clear is skipped.
     */
    private fun clearImage() {
        if (context is Activity) {
            if (!context.isDestroyed) {
                Glide.with(context).clear(thumbnailView!!)
            }
        } else {
            Glide.with(context).clear(thumbnailView!!)
        }
    }

    private fun parseCues() {
        tiles.clear()
        // Any exception ends parsing at the bad cue; tiles built from earlier cues are kept.
        try {
            for (cue in cues) {
                val text = cue.text ?: continue
                // Start time is in microseconds; tiles are keyed by second
                val second = (cue.startTime / 1000 / 1000).toInt()
                // Cue text: "<image path>#<key>=x,y,width,height"
                val posAndSize = text.split("#")[1].let {
                    it.substring(it.indexOf('=') + 1, it.length)
                }
                val values = posAndSize.split(",")
                // A later cue with the same whole second replaces the earlier one.
                tiles[second] = Tile(
                    cue, x = values[0].toInt(), y = values[1].toInt(),
                    width = values[2].toInt(), height = values[3].toInt()
                )
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Only warms Glide's cache for url; the visible image is set later by showThumbnail.
     */
    private fun loadImage(url: String) {
        clearImage()
        Glide.with(context)
            .asBitmap()
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .preload()
    }

    private fun showTile(second: Int) {
        val tile = tiles[second]
        if (tile == null) {
            showThumbnail(null)
            return
        }
        val tileUrl = buildImageUrl(tile.cue)
        // The preload runs only when the sprite changes, e.g. tiles at 5 s and 10 s cut from one
        // sprite load it once.
        if (tileUrl != currentUrl) {
            currentUrl = tileUrl
            loadImage(tileUrl)
        }
        showThumbnail(currentUrl, second)
    }

    // Image paths in the cues are relative to the thumbnail track URL
    private fun buildImageUrl(cue: WebvttCue): String {
        val text = cue.text ?: return ""
        val imagePath = text.split("#")[0]
        // Example: track a/b/thumbs.vtt and path sprite2.jpg give a/b/sprite2.jpg.
        val baseUrl = thumbnailUrl.substring(0, thumbnailUrl.lastIndexOf('/'))
        return "$baseUrl/$imagePath"
    }

    private fun preloadImages() {
        var lastUrl = ""
        // Only adjacent tiles sharing a sprite are deduplicated; a sprite that reappears after
        // another one is preloaded again.
        for ((_, tile) in tiles) {
            val url = buildImageUrl(tile.cue)
            if (url != lastUrl) {
                lastUrl = url
                Glide.with(context)
                    .asDrawable()
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .preload()
            }
        }
    }

    private fun showThumbnail(url: String?, second: Int = -1) {
        layoutFrame?.visibility = View.VISIBLE
        // The frame is made visible even when url is null; only the image is hidden.
        thumbnailView?.visibility = if (url != null) View.VISIBLE else View.GONE
        if (url == null || thumbnailView == null) return

        val tile = if (second >= 0) tiles[second] else null
        val x = tile?.x ?: 0
        val y = tile?.y ?: 0
        // Example: x=160, y=90, width=160, height=90 crops Rect(160, 90, 320, 180); with no tile
        // the rectangle is empty at 0,0.
        val cropRect = Rect(x, y, x + (tile?.width ?: 0), y + (tile?.height ?: 0))

        Glide.with(thumbnailView!!.context)
            .load(url)
            .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
            .transform(CropTransformation(cropRect))
            .into(thumbnailView!!)
    }

    // Centers the popup over the progress position while keeping it inside the screen margins
    private fun positionPopup(progressBar: View, progress: Int, max: Int) {
        val frame = layoutFrame ?: return
        val anchorLoc = IntArray(2).also { progressBar.getLocationOnScreen(it) }
        val thumbCenterX = anchorLoc[0] + progressBar.width * (progress.toFloat() / max)
        var offsetX = (thumbCenterX - frame.width / 2) - frame.translationX

        val frameLoc = IntArray(2).also { frame.getLocationOnScreen(it) }
        val screenWidth = progressBar.context.resources.displayMetrics.widthPixels

        // Example: frame left at 20, leftMargin 16 and offsetX -10 give 10 < 16, so offsetX
        // becomes -4 and the left edge stops at 16.
        if (frameLoc[0] + offsetX < leftMargin) {
            offsetX = -(frameLoc[0] - leftMargin).toFloat()
        } else if (frameLoc[0] + frame.width + offsetX > screenWidth - rightMargin) {
            offsetX = (screenWidth - rightMargin - (frameLoc[0] + frame.width)).toFloat()
        }
        frame.translationX += offsetX
    }

    fun bindViews(layoutFrame: View, thumbnailView: ImageView, textProgress: TextView) {
        this.layoutFrame = layoutFrame
        this.thumbnailView = thumbnailView
        this.progressText = textProgress
    }

    fun hide() {
        clearImage()
        layoutFrame?.visibility = View.INVISIBLE
        lastSecond = -1
    }

    fun setThumbnails(thumbnailUrl: String, thumbnails: List<WebvttCue>) {
        this.thumbnailUrl = thumbnailUrl
        cues.clear()
        cues.addAll(thumbnails)
        tiles.clear()
        if (thumbnails.isNotEmpty()) {
            parseCues()
            preloadImages()
        }
        // Redraws the current position with the new tiles; a position at second 0, or none, is not
        // redrawn.
        if (lastSecond > 0) {
            showTile(lastSecond)
        }
    }

    fun updateProgress(anchorView: View, progress: Int, max: Int) {
        if (thumbnailUrl.isEmpty()) return

        // Progress is in milliseconds: 73450 gives 73 seconds, rounded down to 70.
        val seconds = progress / 1000
        // Tiles exist for every fifth second
        val rounded = seconds - seconds % 5

        if (tiles.isNotEmpty()) {
            if (rounded != lastSecond) {
                lastSecond = rounded
                showTile(rounded)
            }
        } else {
            // Without tiles the popup still moves and shows the time, but with the image hidden.
            if (rounded != lastSecond) {
                lastSecond = rounded
            }
            showThumbnail(null)
        }

        positionPopup(anchorView, progress, max)

        val format = if (seconds >= 3600) TimeFormatter.TimeFormat.HOUR_MINUTE_SECOND
        else TimeFormatter.TimeFormat.MINUTE_SECOND
        progressText?.text = TimeFormatter.formatDuration(progress.toLong(), format)
    }

    /**
     * Unlike hide, this leaves the frame's visibility as it is.
     */
    fun reset() {
        cues.clear()
        tiles.clear()
        thumbnailUrl = ""
        lastSecond = -1
        currentUrl = ""
        clearImage()
    }

    /**
     * Pixel rectangle of one thumbnail inside its sprite image, plus the cue it came from.
     */
    internal class Tile(
        val cue: WebvttCue,
        val x: Int,
        val y: Int,
        val width: Int,
        val height: Int
    )
}

/*
 * Fills a title detail header with the cover, name, year span, rating, labels, release info and
 * validity state, and runs a slideshow of still images. bind sets the static fields and bindStills
 * feeds the slideshow. updateStillPlayback pauses or resumes the slideshow as the header scrolls.
 * The lifecycle callbacks pause the slideshow and clear the thumbnail on pause, restore both on
 * resume, and release the slideshow on destroy. They only run once the instance is registered as
 * an observer on a lifecycle owner.
 */
package com.belvodex.kktv.ui.adapter.title

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.model.TitleCompact
import app.ui3.ImageSizeHelper
import app.ui.label.SerialExpiryLabel
import app.image.ImageLoader
import slideshow.StillSlideshow
import app.title.InvalidStateToggler
import app.title.TitleLabelBuilder

class TitleHeaderViewHolder(itemView: View) : LifecycleEventObserver {
    private val thumbnailView: ImageView? = itemView.findViewById(R.id.imageThumbnail)
    private val stillView: ImageView? = itemView.findViewById(R.id.imageStill)
    private val still2View: ImageView? = itemView.findViewById(R.id.imageStill2)
    private val labelsLayout: LinearLayout? = itemView.findViewById(R.id.layoutLabels)
    private val titleView: TextView? = itemView.findViewById(R.id.textTitle)
    private val yearView: TextView? = itemView.findViewById(R.id.textYearAndLastUpdate)
    private val ratingView: TextView? = itemView.findViewById(R.id.textRating)
    private val liveTagView: View? = itemView.findViewById(R.id.layout_live_tag)
    private val releaseInfoView: TextView? = itemView.findViewById(R.id.text_release_info)
    private val releaseInfoIcon: ImageView? = itemView.findViewById(R.id.img_release_info)

    private val labelBuilder =
        TitleLabelBuilder()
            .setAlignStart(false)
            .setExpireSoon(true)

    private val licenseEndView = itemView.findViewById<TextView>(R.id.textLicenseEnd)

    private val invalidGroup: InvalidStateToggler

    /**
     * Both still views are force-unwrapped here, so the layout must contain imageStill and
     * imageStill2 or construction throws.
     */
    private val stillSlideshow =
        StillSlideshow(stillView!!, still2View!!, 3000)

    private var title: TitleCompact? = null

    /**
     * This flag is set only by updateStillPlayback, so it records a pause caused by scrolling, not
     * by the lifecycle.
     */
    private var isPaused = false

    init {
        val vGroupInvalid = itemView.findViewById<View>(R.id.group_invalid)
        // The non-null casts throw if the layout lacks the thumbnail or rating view. These two
        // views are the ones greyed out in the invalid state.
        val viewToGreyOut = arrayOf<View>(thumbnailView as View, ratingView as View)
        invalidGroup = InvalidStateToggler(vGroupInvalid, *viewToGreyOut)

        ratingView?.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_ico_rating_off_grey,
            0,
            0,
            0
        )
    }

    /**
     * This reloads from the last bound title, since ON_PAUSE clears the thumbnail. It does nothing
     * before the first bind.
     */
    private fun loadThumbnail() {
        title?.run {
            ImageLoader
                .getInstance()
                .load(
                    ImageSizeHelper.getInstance().getStillImageUrl(cover),
                    R.drawable.img_loading_title,
                    R.drawable.img_loading_title,
                    thumbnailView!!
                )
        }
    }

    /**
     * The starting still comes from the shared index map keyed by title id, and defaults to 0 for
     * an id not in it.
     */
    fun bindStills(title: Title) {
        stillSlideshow.setStills(
            title.stills,
            stillIndices[title.id] ?: 0
        )
    }

    fun updateStillPlayback(scrollY: Float) {
        stillView ?: return

        // With a still height of 600, scrollY -500 gives 100 and playback continues, while -700
        // gives -100 and playback pauses. The flag keeps pause and resume from being called
        // repeatedly.
        val inVisibleArea = scrollY + stillView.height > 0

        if (inVisibleArea) {
            if (isPaused) {
                stillSlideshow.resume()
                isPaused = false
            }
        } else if (!isPaused) {
            stillSlideshow.pause()
            isPaused = true
        }
    }

    fun bind(title: Title) {
        this.title = title
        ImageLoader
            .getInstance()
            .load(
                ImageSizeHelper.getInstance().getStillImageUrl(title.cover),
                R.drawable.img_loading_title,
                R.drawable.img_loading_title,
                thumbnailView!!
            )
        titleView?.text = title.name
        // A release year of 2019, an end year of 2021 and info "EP10" give "2019 - 2021 | EP10";
        // equal years show a single year.
        yearView?.text =
            (if (title.releaseYear == title.endYear) title.releaseYear.toString()
            else title.releaseYear.toString() +
                " - " + title.endYear.toString()) +
                " | " + title.latestUpdateInfo

        // The line is hidden unless both years are positive and the update info is non-empty, even
        // though its text is always set.
        yearView?.visibility =
            if (title.releaseYear > 0 && title.endYear > 0 && title.latestUpdateInfo.isNotEmpty())
                View.VISIBLE else View.GONE

        ratingView?.visibility = if (title.userRating > 0.0) View.VISIBLE else View.GONE
        // The text is set only for a positive rating; for example, 8.76 shows as 8.8 in a
        // dot-decimal locale.
        if (title.userRating > 0.0) {
            ratingView?.text = String.format("%.1f", title.userRating)
        }

        labelsLayout?.run {
            labelBuilder.addLabels(this, title, 4)
        }

        invalidGroup.setValid(title.isValid || title.status == TitleCompact.Status.UNKNOWN)

        liveTagView?.visibility = if (title.isLiveStreaming) View.VISIBLE else View.GONE

        SerialExpiryLabel(title, licenseEndView)

        releaseInfoView?.visibility =
            if (title.releaseInfo.isNotEmpty()) View.VISIBLE else View.GONE
        releaseInfoView?.text = title.releaseInfo

        releaseInfoIcon?.visibility =
            if (title.releaseInfo.isNotEmpty()) View.VISIBLE else View.GONE
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            // A still scrolled out of view stays paused on resume.
            Lifecycle.Event.ON_RESUME -> {
                if (!isPaused) {
                    stillSlideshow.resume()
                }
                loadThumbnail()
            }

            Lifecycle.Event.ON_PAUSE -> {
                stillSlideshow.pause()
                ImageLoader.getInstance().clear(thumbnailView!!)
            }

            Lifecycle.Event.ON_DESTROY ->
                stillSlideshow.release()

            else -> { /* do nothing */ }
        }
    }

    companion object {
        /**
         * The map is shared by all holders, so a start index keyed by title id outlives any one
         * header.
         */
        private val stillIndices = HashMap<String, Int>()
    }
}

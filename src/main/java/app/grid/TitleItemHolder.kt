/*
 * Fills one grid cell from a Title: cover image, name, latest-update text, rating, follow-up
 * marker, live tag, up to two labels, and dimming for invalid titles. Views are looked up once at
 * construction, and bindTitle resets each of them on every call, because recycled holders keep the
 * previous title's state. Unless the holder was built as clickable, each bind also replaces the
 * cell's click listener. For valid titles this is a TitleLaunchTarget that carries the source
 * page, the list name and, for related titles, an analytics event.
 */
package app.grid

import analytics.ClickTrackable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.action.TitleLaunchTarget
import app.analytics2.RelatedTitleEvent
import app.analytics2.TitleDetailPageViewedEvent
import app.favorite.LatestUpdateFormatter
import app.title.InvalidStateToggler
import app.title.TitleLabelBuilder
import app.ui3.ImageSizeHelper
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.model.TitleCompact
import app.image.ImageLoader

/**
 * When clickable is true, bindTitle never sets the click listener, so clicks are left to the
 * caller.
 */
class TitleItemHolder(
        itemView: View,
        private val sourcePage: TitleDetailPageViewedEvent.SourcePage,
        private val sourceListName: TitleDetailPageViewedEvent.SourceListName,
        private val clickable: Boolean = false
) : RecyclerView.ViewHolder(itemView) {
    private val thumbnailView: ImageView
    private val nameText: TextView
    private val descriptionText: TextView
    private val ratingText: TextView
    private val labelLayout: LinearLayout
    private val followUpView: View
    private val liveTagView: View

    /**
     * One builder per holder, reused on every bind with its defaults: expire-soon labels off and
     * margins on the start side.
     */
    private val labelBuilder = TitleLabelBuilder()
    /**
     * Dims the name, description and rating, and shows the invalid group, for invalid titles.
     */
    private val invalidToggler: InvalidStateToggler

    private var clickListener: View.OnClickListener? = null
    private var navParams: ClickTrackable? = null

    init {
        thumbnailView = itemView.findViewById(R.id.image_thumbnail)
        nameText = itemView.findViewById(R.id.text_name)
        descriptionText = itemView.findViewById(R.id.text_description)
        ratingText = itemView.findViewById(R.id.text_rating)
        labelLayout = itemView.findViewById(R.id.layout_label)
        followUpView = itemView.findViewById(R.id.view_follow_up)
        liveTagView = itemView.findViewById(R.id.layout_live_tag)

        invalidToggler = InvalidStateToggler(itemView.findViewById(R.id.group_invalid),
                nameText, descriptionText, ratingText)

        ratingText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ico_rating_off_grey, 0, 0, 0)
    }

    fun bind(title: Title) {
        bindTitle(null, title)
    }

    fun bindTitle(seriesTitle: Title?, title: Title) {
        // The same drawable is used while loading and on failure.
        ImageLoader.getInstance().load(
                ImageSizeHelper.getInstance().getDefaultImageUrl(title.cover),
                R.drawable.img_loading_title, R.drawable.img_loading_title,
                thumbnailView)

        nameText.text = title.name
        descriptionText.text = LatestUpdateFormatter(title).latestText
        // Hides the description when the formatter returns empty text, so the row collapses.
        descriptionText.visibility = if (descriptionText.length() == 0) View.GONE else View.VISIBLE
        ratingText.visibility = if (title.userRating > 0) View.VISIBLE else View.GONE

        if (title.userRating > 0) {
            // Formats to one decimal in the default locale, so 7.66 shows as 7.7. A rating of 0 or
            // below hides the text.
            ratingText.text = String.format("%.1f", title.userRating)
            ratingText.visibility = View.VISIBLE
        } else {
            ratingText.visibility = View.GONE
        }

        // The follow-up marker is hidden for ended titles, for any status other than VALID, and
        // for live content.
        followUpView.visibility = if (title.isEnd || title.status != TitleCompact.Status.VALID || title.isLiveContent)
            View.GONE else View.VISIBLE
        liveTagView.visibility = if (title.isLiveStreaming) View.VISIBLE else View.GONE
        labelBuilder.addLabels(labelLayout, title, 2)
        invalidToggler.setValid(title.isValid)

        if (!clickable) {
            // Invalid titles get the clickListener field instead of a launch target. With a
            // seriesTitle, the event is navParams if set, otherwise a related-title event naming
            // both titles.
            val listener = if (title.isValid) TitleLaunchTarget().apply {
                setTitle(title)
                setImage(thumbnailView)
                setSourcePage(sourcePage)
                setSourceListName(sourceListName)
                if (seriesTitle != null) {
                    setEvent(navParams
                            ?: RelatedTitleEvent()
                                    .withPosition(RelatedTitleEvent.RelatedTitleSource.TITLE_DETAIL)
                                    .withTitle(seriesTitle)
                                    .withRelatedTitle(title))
                }
            } else clickListener

            itemView.setOnClickListener(listener)
        }
    }

    /**
     * Cancels a pending cover load so that a late image does not land in a cell that now shows
     * another title.
     */
    fun cancelImage() {
        ImageLoader.getInstance().cancel(thumbnailView)
    }
}

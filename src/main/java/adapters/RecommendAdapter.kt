/*
 * Lists titles related to the one being played, as cards that show a still, a name, a rating and a
 * latest-update line. Tapping a card launches the chosen title with a related-title event that
 * links it to sourceTitle, records a click event, and then finishes the hosting activity from a
 * posted callback. Holders clear their image load when they are recycled.
 */
package adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Title
import app.action.TitleLaunchTarget
import app.analytics2.PlayRelatedEvents
import app.analytics2.RelatedTitleEvent
import app.favorite.LatestUpdateFormatter
import app.title.InvalidStateToggler
import app.ui3.ImageSizeHelper
import app.util.DelayHandler
import app.image.ImageLoader

class RecommendAdapter(
    private val sourceTitle: Title,
    private val titles: ArrayList<Title>
) : RecyclerView.Adapter<RecommendAdapter.RecommendViewHolder>() {

    override fun onBindViewHolder(holder: RecommendViewHolder, position: Int) {
        val item = titles[position]
        holder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecommendViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_recommend, parent, false)
        return RecommendViewHolder(view)
    }

    override fun onViewRecycled(holder: RecommendViewHolder) {
        super.onViewRecycled(holder)
        // Stops the still load so a reused card does not flash the old image.
        holder.releaseImage()
    }

    override fun getItemCount(): Int = titles.size

    inner class RecommendViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val still: ImageView = itemView.findViewById(R.id.image_still)
        private val titleName: TextView = itemView.findViewById(R.id.text_title_name)
        private val description: TextView = itemView.findViewById(R.id.text_title_description)
        private val ratingText: TextView = itemView.findViewById(R.id.text_rating)
        private val ratingBar: RatingBar = itemView.findViewById(R.id.rating_bar)

        /**
         * Puts the invalid-state view together with the name, description and rating text so that
         * setValid in bind switches them as one.
         */
        private val invalidGroup = InvalidStateToggler(
            itemView.findViewById(R.id.group_invalid),
            *arrayOf<View>(titleName, description, ratingText)
        )

        private fun onItemClick(title: Title, adapter: RecommendAdapter, view: View) {
            TitleLaunchTarget()
                .setTitle(title)
                .setEvent(
                    RelatedTitleEvent()
                        .withPosition(RelatedTitleEvent.RelatedTitleSource.PLAYER)
                        .withTitle(adapter.sourceTitle)
                        .withRelatedTitle(title)
                )
                .launch(view.context)

            // The finish is posted through DelayHandler so the launch is issued first. It only
            // happens for an Activity context, because finishActivity casts to Activity.
            if (view.context is Activity) {
                DelayHandler(view.context).post { finishActivity(view) }
            }

            PlayRelatedEvents().playRelatedTitlesClicked()
        }

        private fun finishActivity(view: View) {
            (view.context as Activity).finish()
        }

        fun bind(title: Title) {
            ImageLoader.getInstance().load(
                ImageSizeHelper.getInstance().getStillImageUrl(title.stills[0]),
                R.drawable.img_loading_title_l, R.drawable.img_loading_title_l, still
            )

            titleName.text = title.name

            // A rating of 0 or less hides both views with INVISIBLE, which keeps their space so
            // cards stay aligned.
            ratingText.visibility = if (title.userRating > 0) View.VISIBLE else View.INVISIBLE
            ratingBar.visibility = if (title.userRating > 0) View.VISIBLE else View.INVISIBLE
            // One decimal in the default locale, so 4.0 shows as "4.0".
            ratingText.text = String.format("%.1f", title.userRating)

            description.text = LatestUpdateFormatter(title).getLatestText()

            invalidGroup.setValid(title.isValid)

            itemView.setOnClickListener { onItemClick(title, this@RecommendAdapter, itemView) }
        }

        fun releaseImage() {
            ImageLoader.getInstance().clear(still)
        }
    }
}

/*
 * Shows every episode of a title's serials as one flat list of rows with a still image, watch
 * progress, name and duration; tapping a row plays the episode with the EXTRA play source. The
 * list is built once in the constructor, so later changes to the title's serials are not
 * reflected. Recycled rows clear their image load so a reused view does not show a stale still.
 */
package app.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.action.EpisodePlayTarget
import app.analytics2.PlaySource
import app.image.ImageLoader
import app.ui3.ImageSizeHelper
import app.util.TimeFormatter
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.pnikosis.materialishprogress.ProgressWheel

class ExtraEpisodesAdapter(private val title: Title) : RecyclerView.Adapter<ExtraEpisodesAdapter.ExtraEpisodeViewHolder>()
{
  private val episodes:ArrayList<Episode> = ArrayList()

  init {
    // Joins the serials in iteration order; serials with 3 and 2 episodes give positions 0..4,
    // with 3 and 4 coming from the second serial.
    for (serial in title.serials) {
      episodes.addAll(serial.episodes)
    }
  }

  public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExtraEpisodeViewHolder {
    val v = LayoutInflater.from(parent.context).inflate(R.layout.view_extra, parent, false)
    return ExtraEpisodeViewHolder(v)
  }

  public override fun onBindViewHolder(holder: ExtraEpisodeViewHolder, position: Int) {
    holder.bind(title, episodes[position])
  }

  public override fun getItemCount(): Int {
    return episodes.size
  }

  /**
   * Stops or clears the still image before the view is reused for another episode.
   */
  public override fun onViewRecycled(holder: ExtraEpisodeViewHolder) {
    super.onViewRecycled(holder)
    holder.recycle()
  }

  inner class ExtraEpisodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val still: ImageView
    private val progressWheel: ProgressWheel
    private val nameText: TextView
    private val durationText: TextView

    init {
      still = itemView.findViewById<ImageView>(R.id.image_extra_episode_still)
      progressWheel = itemView.findViewById<ProgressWheel>(R.id.progress_history)
      nameText = itemView.findViewById<TextView>(R.id.text_extra_episode_name)
      durationText = itemView.findViewById<TextView>(R.id.text_extra_episode_duration)
    }

    fun bind(title: Title, episode: Episode) {
      ImageLoader.getInstance().load(
        ImageSizeHelper.getInstance()
          .getStillImageUrl(episode.still),
        R.drawable.img_loading_title_l,
        R.drawable.img_loading_title_l,
        still
      )
      // Progress is shown without the guest check used in EpisodeViewHolder.
      progressWheel.setProgress(episode.getProgress())
      nameText.setText(episode.name)
      // Always uses hour-minute-second, even for durations under an hour.
      durationText.setText(
        TimeFormatter.formatDuration(
          episode.duration,
          TimeFormatter.TimeFormat.HOUR_MINUTE_SECOND
        )
      )
      // The EpisodePlayTarget itself serves as the click listener.
      itemView.setOnClickListener(
        EpisodePlayTarget()
          .setTitle(title)
          .setEpisode(episode)
          .setLocation(PlaySource.EXTRA)
      )
    }

    fun recycle() {
      ImageLoader.getInstance().clear(still)
    }
  }
}

/*
 * Shows a title's episodes as fixed-width cards beside the player, marking the playing episode,
 * watch progress, download and license state, and VIP restriction. Each holder's bind works out
 * one restriction flag from the account tier, the episode's AVOD flag and its offline download
 * state, then uses that flag for the mask, the progress views and the click handler. A click does
 * one of three things: it opens a sign-in or upgrade prompt, it hides the panel through the
 * registered listener when the player already has that episode's URL, or it notifies the listener
 * and starts the new episode. updateCurrentEpisode must be called when playback moves so the
 * highlight follows.
 */
package adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvodex.kktv.App
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer
import com.belvodex.kktv.ui.custom.VIPOnlyMaskView
import com.pnikosis.materialishprogress.ProgressWheel
import analytics.ButtonClickTracker
import app.action.EpisodePlayTarget
import app.analytics2.AccountEvents
import app.analytics2.CallToSigningEvent
import app.analytics2.PlaySource
import app.dialog2.PromptDialogs
import account.AccountSession
import download3.StillPathProvider
import resource.StringProvider
import app.image.ImageLoader
import base.TitleBinder
import listener.ListenerHolder
import java.io.File

class EpisodeListAdapter(
    activity: Activity?,
    private val player: AbstractPlayer,
    title: Title?,
    private var currentEpisode: Episode,
    viewType: Int,
    private val itemWidth: Int
) : TitleBinder<EpisodeListAdapter.EpisodeViewHolder>(activity, title, viewType) {

    /**
     * Read only at click time through isPresent/get, so a click before any listener is added skips
     * the notification but still starts playback.
     */
    private val listeners: ListenerHolder<EpisodeActionListener> = ListenerHolder()

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_player_episode, parent, false)
        // Replaces the layout's width so every card has itemWidth, whatever the XML declares.
        view.layoutParams.width = itemWidth
        return EpisodeViewHolder(view)
    }

    override fun onViewRecycled(holder: EpisodeViewHolder) {
        super.onViewRecycled(holder)
        // Clears any pending thumbnail load so a reused holder cannot show the previous episode's
        // still.
        holder.releaseImage()
    }

    fun addActionListener(action: EpisodeActionListener) {
        listeners.set(action)
    }

    fun updateCurrentEpisode(episode: Episode) {
        currentEpisode = episode
        // Rebinds everything because both the old and new current items change their highlight,
        // and their positions are not known here.
        notifyDataSetChanged()
    }

    interface EpisodeActionListener {

        fun onEpisodeSelected()

        fun hide()
    }

    inner class EpisodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(R.id.text_name)
        private val downloadedIcon: ImageView = itemView.findViewById(R.id.image_episode_downloaded)
        private val thumbnail: ImageView = itemView.findViewById(R.id.image_thumbnail)
        private val progressWheel: ProgressWheel = itemView.findViewById(R.id.progress_episode)
        private val playIcon: View = itemView.findViewById(R.id.ico_play)
        private val vipMask: VIPOnlyMaskView = itemView.findViewById(R.id.vip_only_mask)

        private fun resolveStill(episode: Episode): String {
            // Episodes that are not downloaded always use the remote still. Downloaded ones prefer
            // the local still file and fall back to episode.still when that file is absent.
            return if (!App.offline.isDownloaded(episode.id)) episode.still else {
                val provider = StillPathProvider(activity, episode)

                provider.getStillPath().takeIf { File(it).exists() } ?: episode.still
            }
        }

        fun bind(episode: Episode) {
            // Restricted only when all three hold. For example, a free account with a non-AVOD
            // episode that is downloaded gets false and can play.
            val vipRestricted = !AccountSession.getSharedInstance().isPremiumOrTrial() && !episode.isAvod &&
                    !App.offline.isDownloaded(episode.id)

            // Matched by id, so the highlight survives a different Episode instance for the same
            // episode.
            if (currentEpisode.id == episode.id) {
                thumbnail.setBackgroundResource(android.R.color.white)
            } else {
                thumbnail.setBackgroundResource(R.color.divider)
            }

            vipMask.applyMaskStyle(vipRestricted)
            progressWheel.visibility = if (vipRestricted) View.GONE else View.VISIBLE

            itemView.setOnClickListener {
                onItemClick(vipRestricted, episode, this@EpisodeListAdapter, itemView)
            }

            titleView.text = episode.name
            // Progress is scaled down by 100 for the wheel, so 45 becomes 0.45f.
            progressWheel.progress = episode.progress / 100f
            // Progress views appear only for partly watched episodes that can be played.
            progressWheel.visibility = if (episode.progress > 0 && !vipRestricted) View.VISIBLE else View.GONE
            playIcon.visibility = if (episode.progress > 0 && !vipRestricted) View.VISIBLE else View.GONE

            App.offline.let {
                downloadedIcon.run {
                    // The badge needs both a download and a premium or trial account. Otherwise it
                    // is hidden, and return@run skips the drawable choice.
                    if (it.isDownloaded(episode.id) && AccountSession.getSharedInstance().isPremiumOrTrial()) {
                        visibility = View.VISIBLE
                    } else {
                        visibility = View.GONE
                        return@run
                    }

                    // An expired license swaps the downloaded badge for the expired-license icon.
                    if (it.isExpired(episode.id)) {
                        setImageDrawable(StringProvider.getInstance().getDrawable(R.drawable.ic_img_license_expired))
                    } else {
                        setImageDrawable(StringProvider.getInstance().getDrawable(R.drawable.img_downloaded))
                    }
                }
            }

            val imageUrl = resolveStill(episode)

            // The same drawable serves as the placeholder and the error image.
            ImageLoader.getInstance().load(imageUrl, R.drawable.img_loading_title_l, R.drawable.img_loading_title_l, thumbnail)
        }

        private fun onItemClick(vipRestricted: Boolean, episode: Episode, adapter: EpisodeListAdapter, view: View) {
            // Restricted taps never play: guests get the sign-in prompt and other accounts get the
            // upgrade prompt.
            if (vipRestricted) {
                if (AccountSession.getSharedInstance().isGuest()) {
                    PromptDialogs.showSignInPrompt(
                        view.context, view.context.getString(R.string.play_zone_limit),
                        view.context.getString(R.string.log_in_with_7_days_free_trial_tip),
                        callToSigningButton = CallToSigningEvent.CallToSigningButton.PLAY_NOT_AVOD,
                        buttonAction = ButtonClickTracker.ButtonAction.vip_episode_to_sign_up
                    )
                    return
                }

                PromptDialogs.showUpgradePrompt(
                    view.context, view.context.getString(R.string.play_zone_limit),
                    view.context.getString(R.string.upgrade_tip_vip_episode),
                    pageSource = AccountEvents.PageSource.PLAYER_EPISODE,
                    buttonAction = ButtonClickTracker.ButtonAction.vip_episode_to_upgrade
                )
                return
            }

            val dashUrl = episode.dashUrl

            // If the player already holds this episode's DASH URL, tapping it only hides the panel
            // instead of relaunching.
            if (adapter.player.getUrl() == dashUrl) {
                adapter.listeners.takeIf { it.isPresent() }?.get()?.hide()
            } else {
                adapter.listeners.takeIf { it.isPresent() }?.get()?.onEpisodeSelected()

                // The restricted flag is passed as false because every restricted case returned
                // above.
                EpisodePlayTarget()
                    .setTitle(adapter.title)
                    .setEpisode(episode)
                    .setVipRestricted(false)
                    .setLocation(PlaySource.PLAYER_EPISODE)
                    .launch(view.context)
            }
        }

        fun releaseImage() {
            ImageLoader.getInstance().clear(thumbnail)
        }
    }
}

/*
 * Binds one episode row of an offline download list: bind stores the selection mode, wires row
 * clicks, draws the selection or progress indicator, then the description and download status, and
 * finally sets the row height. Each status is read fresh from App.offline, and several branches
 * also depend on being online and on the account being premium or trial. Every holder registers an
 * event bus listener when built; any OfflineManager.DownloadEvent causes a full adapter refresh on
 * the UI thread, so rows re-read status on rebind. The listener is unregistered only in finalize.
 */
package app.offline.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import account.AccountSession
import app.action.EpisodePlayTarget
import app.action.EventAction
import analytics.ButtonClickTracker
import offline.ui.AuthGate
import eventbus.EventBus
import com.belvodex.kktv.App
import com.belvodex.kktv.R
import com.belvodex.kktv.library.offline.logic.LicenseStatusManager
import com.belvodex.kktv.library.offline.logic.OfflineManager
import com.belvodex.kktv.library.offline.logic.OfflineStatusManager.DownloadStatus
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.pnikosis.materialishprogress.ProgressWheel
import download.DownloadRequest
import app.analytics2.AccountEvents
import app.analytics2.PlaySource
import events.OpenTitleAction
import network.NetworkStatusHelper
import app.ui.SelectHelper
import download3.KeyFileChecker
import app.util.TimeFormatter
import resource.StringProvider

class EpisodeViewHolder(private val context: Context, private val selectHelper: SelectHelper<Episode>, private val adapter: RecyclerView.Adapter<*>, itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val imageSelection: ImageView = itemView.findViewById(R.id.image_selection)
    private val layoutProgress: Group = itemView.findViewById(R.id.layout_progress_episode)
    private val progress: ProgressWheel = itemView.findViewById(R.id.progress_episode)
    private val name: TextView = itemView.findViewById(R.id.text_name)
    private val description: TextView = itemView.findViewById(R.id.text_description)
    private val offlineStatus: View = itemView.findViewById(R.id.layout_offline_status)
    private val offlineStatusImage: ImageView = itemView.findViewById(R.id.image_offline_status)
    private val offlineStatusText: TextView = itemView.findViewById(R.id.text_offline_status)
    private val expiredDate: TextView = itemView.findViewById(R.id.text_expired_date)
    /**
     * Read by bindClick, bindSelection, bindOfflineStatus and updateHeight, so bind sets it before
     * calling any of them.
     */
    private var selectionMode: Boolean = false
    private var episode: Episode? = null
    private val listener = OfflineEventListener(itemView, this)

    init {
        EventBus.getInstance().register(listener)
    }

    /**
     * Collapses the row to zero height when noneSelect is true outside selection mode; in
     * selection mode, or when noneSelect is false, the row gets the standard list height.
     */
    private fun updateHeight(noneSelect: Boolean) {
        val lp = itemView.layoutParams as RecyclerView.LayoutParams
        if (noneSelect && !selectionMode) {
            lp.height = 0
        } else {
            lp.height = context.resources.getDimensionPixelSize(R.dimen.height_list)
        }
        itemView.layoutParams = lp
    }

    private fun bindOfflineText(episode: Episode) {
        // Milliseconds left before expiry; zero or negative once expiredAt has passed.
        val expiredTime = episode.expiredAt - System.currentTimeMillis()
        val status = App.offline.getStatus(episode.id)

        // Branch order sets priority: geo pause, invalid title, license update while online, near
        // expiry of a downloaded episode, then the upgrade prompt for an online non-premium user;
        // otherwise the description is hidden.
        if (status == DownloadStatus.GEO_PAUSE) {
            description.visibility = View.VISIBLE
            description.setText(R.string.splash_geo_restriction)
        } else if (status == DownloadStatus.TITLE_INVALID) {
            description.visibility = View.VISIBLE
            description.setText(R.string.offline_title_invalid)
        }else if (NetworkStatusHelper.getInstance().isOnline && App.offline.getLicenseStatus(episode.id) == LicenseStatusManager.DownloadStatus.UPDATE) {
            description.visibility = View.VISIBLE
            description.setText(R.string.offline_license_updateing)
        } else if (status == DownloadStatus.DOWNLOADED && expiredTime < TimeFormatter.dayMillis) {
            description.visibility = View.VISIBLE
            if (expiredTime <= 0) {
                description.setText(R.string.offline_expired)
            } else if (expiredTime < TimeFormatter.hourMillis) {
                // Integer division rounds down and the max raises it to at least 1, so a time left
                // under minuteMillis shows 1 rather than 0.
                val min = Math.max(expiredTime / TimeFormatter.minuteMillis, 1L)
                description.text = String.format(context.getString(R.string.offline_expired_remaining_minute), min.toString())
            } else {
                // Truncates to whole hours, e.g. 5.9 times hourMillis left shows 5.
                description.text = String.format(context.getString(R.string.offline_expired_remaining_hour), (expiredTime / TimeFormatter.hourMillis).toString())
            }
        } else if (NetworkStatusHelper.getInstance().isOnline && !AccountSession.getSharedInstance().isPremiumOrTrial() ) {
            description.visibility = View.VISIBLE
            description.setText(R.string.paid_upgrade_description)
        } else {
            description.visibility = View.GONE
        }
    }

    /**
     * Selection mode swaps the progress wheel for a selected or unselected icon driven by
     * selectHelper.
     */
    private fun bindSelection(episode: Episode) {
        if (selectionMode) {
            layoutProgress.visibility = View.GONE
            imageSelection.visibility = View.VISIBLE
            if (selectHelper.isSelected(episode.id)) {
                imageSelection.setImageDrawable(StringProvider.getInstance().getDrawable(R.drawable.ico_selected))
            } else {
                imageSelection.setImageDrawable(StringProvider.getInstance().getDrawable(R.drawable.ico_select))
            }
        } else {
            layoutProgress.visibility = View.VISIBLE
            imageSelection.visibility = View.GONE
            // Scales progress to the wheel's 0–1 range, e.g. 45 becomes 0.45.
            progress.setProgress(episode.progress / 100f)
        }
    }

    /**
     * In selection mode the status area is dimmed and its click listener removed, so taps there
     * cannot start, pause or reset a download.
     */
    private fun bindOfflineStatus(episode: Episode) {
        if (selectionMode) {
            offlineStatus.alpha = 0.3f
            offlineStatus.setOnClickListener(null)
        } else {
            offlineStatus.alpha = 1.0f
            offlineStatus.setOnClickListener(createClickListener(episode))
        }
        bindOfflineImage(episode)
    }

    /**
     * Status is read when the click happens, not when the row was bound.
     */
    private fun createClickListener(episode: Episode) = View.OnClickListener {

        val status = App.offline.getStatus(episode.id)

        when (status) {
            DownloadStatus.IDLE, DownloadStatus.DOWNLOADING -> {
                // The icon is redrawn right away instead of waiting for the next download event.
                App.offline.updateEpisodeStatus(episode)
                bindOfflineImage(episode)
            }
            DownloadStatus.PAUSE, DownloadStatus.FAIL, DownloadStatus.WIFI_ONLY, DownloadStatus.RESTORE -> {
                // The reset and redraw run only inside the login callback.
                AuthGate().requireLogin(context, AccountEvents.PageSource.DOWNLOAD_LIST){
                    App.offline.resetEpisodeStatus(episode)
                    bindOfflineImage(episode)
                }
            }
            DownloadStatus.DOWNLOADED -> {
                // A downloaded episode sends an online non-premium user to the upgrade flow and
                // records the click; in other cases the tap does nothing.
                if (!AccountSession.getSharedInstance().isPremiumOrTrial() && NetworkStatusHelper.getInstance().isOnline) {
                    ButtonClickTracker.post(ButtonClickTracker.ButtonAction.download_to_upgrade)
                    val eventAction = EventAction()
                    eventAction.setEventType(AccountEvents.PageSource.DOWNLOAD_LIST)
                    eventAction.launch(it.context)
                }
            }
            else -> {
            }
        }
    }

    private fun bindOfflineImage(episode: Episode) {
        // Built only to get manifestPath for the completeness check below.
        val task = DownloadRequest(context, episode.dashUrl, episode.id)
        val status = App.offline.getStatus(episode.id)
        if (status == DownloadStatus.DOWNLOADED) {
            // Expired, or online without premium or trial, shows the license-expired icon instead
            // of the downloaded one.
            if (App.offline.isExpired(episode.id) || (NetworkStatusHelper.getInstance().isOnline && !AccountSession.getSharedInstance().isPremiumOrTrial())) {
                offlineStatusImage.setImageDrawable(StringProvider.getInstance().getDrawable(R.drawable.ic_img_license_expired))
            } else {
                offlineStatusImage.setImageDrawable(StringProvider.getInstance().getDrawable(R.drawable.img_downloaded))
            }
            offlineStatusText.visibility = View.GONE
        } else if (status == DownloadStatus.GEO_PAUSE) {
            offlineStatusImage.setImageDrawable(StringProvider.getInstance().getDrawable(R.drawable.ic_img_license_expired))
            offlineStatusText.visibility = View.GONE
        }else if (status == DownloadStatus.TITLE_INVALID) {
            offlineStatusImage.setImageDrawable(StringProvider.getInstance().getDrawable(R.drawable.ic_img_license_expired))
            offlineStatusText.visibility = View.GONE
        }
        else {
            offlineStatusText.visibility = View.VISIBLE
            // Failed and Wi-Fi-only show the resume icon to premium or trial users, the
            // license-expired icon to others.
            if (status == DownloadStatus.FAIL || status == DownloadStatus.WIFI_ONLY) {
                offlineStatusImage.setImageDrawable(StringProvider.getInstance().getDrawable(if (AccountSession.getSharedInstance().isPremiumOrTrial()) R.drawable.ico_resume_s else R.drawable.ic_img_license_expired))
                offlineStatusText.text = context.getString(R.string.offline_fail)
            } else {
                val drawable = if (AccountSession.getSharedInstance().isPremiumOrTrial()) {
                    when (status) {
                        DownloadStatus.PAUSE -> StringProvider.getInstance().getDrawable(R.drawable.ico_resume_s)
                        // Any other status here leaves the image cleared with null.
                        DownloadStatus.IDLE, DownloadStatus.DOWNLOADING -> StringProvider.getInstance().getDrawable(R.drawable.ico_pause_s)
                        else -> null
                    }
                } else {
                    // Non-premium users see no percentage, though the text below is still filled
                    // in.
                    offlineStatusText.visibility = View.GONE
                    StringProvider.getInstance().getDrawable(R.drawable.ic_img_license_expired)
                }
                offlineStatusImage.setImageDrawable(drawable)
                // A percentage is shown only once the manifest file is complete; before that the
                // row shows the waiting text.
                if (KeyFileChecker.isFileComplete(task.manifestPath)) {

                    val episodeRecord = App.offline.getEpisode(episode.id)
                    // This branch runs only when status is not DOWNLOADED, so a record at 100 is
                    // shown as 99.
                    val percentageText = if (episodeRecord.progress == 100) {
                        String.format(context.getString(R.string.offline_percentage), "99")
                    } else {
                        String.format(context.getString(R.string.offline_percentage), episodeRecord.progress.toString())
                    }
                    offlineStatusText.text = percentageText
                } else {
                    offlineStatusText.text = context.getString(R.string.offline_waiting)
                }
            }
        }

        // The date text is filled in yyyy/MM/dd form only for downloaded episodes.
        expiredDate.visibility = View.GONE
        if (App.offline.isDownloaded(episode.id)) {
            expiredDate.text = TimeFormatter.formatDate(episode.expiredAt, "yyyy/MM/dd")
        }
    }

    /**
     * Title and status are captured at bind time; a later status change reaches the click only
     * after a rebind, which download events trigger through the listener.
     */
    private fun bindClick(episode: Episode) {
        if (selectionMode) {
            itemView.setOnClickListener { onSelectionClick(this, episode, it) }
        }else {
            val title = App.offline.getTitle(episode.id)
            val status = App.offline.getStatus(episode.id)
            itemView.setOnClickListener { onItemClick( status,episode, title, it) }
        }
    }

    private fun bindEpisode(episode: Episode?) {
        // An episode with an empty id gets its name and selection state but keeps the description
        // and status views from any earlier bind.
        if (null != episode && episode.id.isNotEmpty()) {
            bindOfflineText(episode)
            bindOfflineStatus(episode)
        }
    }

    fun bind(selectionMode: Boolean, noneSelect: Boolean, episode: Episode) {
        this.episode = episode
        this.selectionMode = selectionMode
        bindClick(episode)
        bindSelection(episode)
        name.text = episode.name
        bindEpisode(episode)
        updateHeight(noneSelect)
    }

    /**
     * Removes the listener registered in init when the holder is finalized rather than when it is
     * recycled.
     */
    protected fun finalize() {
        EventBus.getInstance().unregister(listener)
    }

    /**
     * Each live holder has its own listener, so one DownloadEvent makes every registered holder
     * post a notifyDataSetChanged. Posting to the view runs the refresh on the UI thread.
     */
    class OfflineEventListener(private val view: View, private val holder: EpisodeViewHolder) : EventBus.EventListener {
        override fun onEvent(event: Any) {
            if (event is OfflineManager.DownloadEvent) {
                view.post {
                    refreshAdapter(holder)
                }
            }
        }

        private fun refreshAdapter(holder: EpisodeViewHolder) {
            holder.adapter.notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * On Selection
         */
        private fun onSelectionClick(holder: EpisodeViewHolder, episode: Episode, view: View) {
            // Toggles the episode in selectHelper and redraws only this row's selection icon, not
            // the whole adapter.
            holder.selectHelper.toggle(episode.id, episode)
            holder.bindSelection(episode)
        }

        /**
         * On Item Click
         */
        private fun onItemClick(status: DownloadStatus?, episode: Episode, title: Title, view: View) {
            // An invalid title posts OpenTitleAction with the episode id, checked before the
            // subscription test.
            if(status == DownloadStatus.TITLE_INVALID){
                EventBus.getInstance().post(OpenTitleAction(episode.id))
            } else if (!AccountSession.getSharedInstance().isPremiumOrTrial() && NetworkStatusHelper.getInstance().isOnline) {
                val eventAction = EventAction()
                eventAction.setEventType(AccountEvents.PageSource.DOWNLOAD_LIST)
                eventAction.onClick(view)
            } else {
                // Otherwise playback starts with the offline source and no prompt.
                val targetAction = EpisodePlayTarget()
                targetAction.setTitle(title)
                targetAction.setEpisode(episode)
                targetAction.setLocation(PlaySource.OFFLINE)
                targetAction.setShowPrompt(false)
                targetAction.onClick(view)
            }
        }
    }
}

/*
 * Renders one episode row on a title's detail page: its name, watch progress and duration, plus
 * icons chosen from playback rights, offline download status and account tier. bind(title,
 * episode) stores the pair and resets every view. It also registers an event-bus listener at most
 * once per binding cycle, so download events for this episode rebind the row; the no-argument
 * bind() unregisters it. Taps on the row, the download icon and the offline status icon first show
 * login prompts to guests and upgrade prompts to non-premium accounts. Only then do they play the
 * episode or queue the download.
 */
package app.holder

import account.AccountSession
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import analytics.ButtonClickTracker
import app.action.EpisodePlayTarget
import app.analytics2.AccountEvents
import app.analytics2.CallToSigningEvent
import app.analytics2.PlaySource
import app.dialog2.DialogLauncher
import eventbus.EventBus
import resource.StringProvider
import app.ui.BaseViewHolder
import app.util.TimeFormatter
import com.belvodex.kktv.App
import com.belvodex.kktv.R
import com.belvodex.kktv.library.offline.logic.OfflineManager
import com.belvodex.kktv.library.offline.logic.OfflineStatusManager
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.pnikosis.materialishprogress.ProgressWheel
import offline.ui.AuthGate
import offline.ui.DownloadAddAction

class EpisodeViewHolder constructor(itemView: View) :
  BaseViewHolder(itemView) {
  private val progressWheel: ProgressWheel = itemView.findViewById(R.id.progress_episode)
  private val nameText: TextView = itemView.findViewById(R.id.text_name)
  private val downloadIcon: ImageView = itemView.findViewById(R.id.image_download)
  private val offlineStatusIcon: ImageView = itemView.findViewById(R.id.image_offline_status)
  private val playZoneLimitText: TextView = itemView.findViewById(R.id.text_play_zone_limit)
  private val durationText: TextView = itemView.findViewById(R.id.text_description)
  private val playIcon: View = itemView.findViewById(R.id.image_play_icon)
  private val bottomLine: View = itemView.findViewById(R.id.bottom_line)
  private val subInfoLayout: View = itemView.findViewById(R.id.layout_title_sub_info)
  /**
   * title and episode hold the last bound pair, which eventListener reads to match and rebind;
   * listening keeps the listener from being registered twice.
   */
  private var title: Title? = null
  private var episode: Episode? = null
  private var listening = false
  /**
   * Rebinds only when the event id matches this row's current episode, so events for other rows
   * are ignored. Download events are posted on the download's threads, so the rebind runs on the
   * row's UI thread.
   */
  private val eventListener: EventBus.EventListener = object : EventBus.EventListener {
    override fun onEvent(event: Any) {
      if (event is OfflineManager.DownloadEvent) {
        // Events that arrive before the first bind are dropped.
        if (title != null && episode != null) {
          if (episode!!.id == event.id) {
            itemView.post { bind(title!!, episode!!) }
          }
        }
      }
    }
  }

  /**
   * Recycle hook: unregisters the listener, so the next bind(title, episode) registers it again.
   */
  override fun bind() {
    EventBus.getInstance().unregister(eventListener)
    listening = false
  }

  fun bind(title: Title, episode: Episode) {
    this.title = title
    this.episode = episode
    // The lambda captures this call's parameters rather than the fields, so a click acts on the
    // episode that was bound when the listener was set.
    itemView.setOnClickListener {view -> onPlayClicked(episode, title, view)}
    // Guests always see an empty progress wheel.
    progressWheel.setProgress(if (AccountSession.getInstance().isGuest()) 0.0F else episode.getProgress())
    nameText.text = episode.name
    // Icons are reset on every bind because row views are reused; only the branches below make
    // them visible again.
    downloadIcon.visibility = View.GONE
    offlineStatusIcon.visibility = View.INVISIBLE
    val duration: Long = episode.duration
    // Dividing by 1000 treats duration as milliseconds. 3,599,000 gives 3599 s, which is under
    // 3600, so MINUTE_SECOND is used; 3,600,000 switches to HOUR_MINUTE_SECOND.
    val formattedDuration: String = TimeFormatter.formatDuration(
      duration, if (duration / 1000 < 3600) TimeFormatter.TimeFormat.MINUTE_SECOND else TimeFormatter.TimeFormat.HOUR_MINUTE_SECOND
    )
    durationText.visibility = View.VISIBLE
    durationText.text = formattedDuration
    // Clears a handler from a previous bind; only the downloaded, non-premium case sets it again.
    offlineStatusIcon.setOnClickListener(null)
    // A null user passes a null role to canPlayback.
    if (episode.canPlayback(AccountSession.getInstance().user?.role)) {
      playZoneLimitText.visibility = View.GONE
      val status: OfflineStatusManager.DownloadStatus? =
        App.offline.getStatus(episode.id)
      // A non-null status means the offline manager already tracks this episode; anything other
      // than DOWNLOADED is shown as queued.
      if (status != null) {
        offlineStatusIcon.visibility = View.VISIBLE
        // Downloaded: an expired license shows the expired icon with no handler; a non-premium
        // account gets the same icon plus a handler that prompts; otherwise the downloaded icon is
        // shown.
        if (status === OfflineStatusManager.DownloadStatus.DOWNLOADED) {
          if (App.offline.isExpired(episode.id)) {
            offlineStatusIcon.setImageDrawable(
              StringProvider.getInstance().getDrawable(
                R.drawable.ic_img_license_expired
              )
            )
          } else if (!AccountSession.getInstance().isPremiumOrTrial()) {
            offlineStatusIcon.setImageDrawable(
              StringProvider.getInstance().getDrawable(
                R.drawable.ic_img_license_expired
              )
            )
            offlineStatusIcon.setOnClickListener(object : View.OnClickListener {
              public override fun onClick(v: View) {
                onOfflineIconClicked(v)
              }
            })
          } else {
            offlineStatusIcon.setImageDrawable(
              StringProvider.getInstance().getDrawable(R.drawable.img_downloaded)
            )
          }
        } else {
          // Not yet downloaded: non-premium accounts see the expired icon without a click handler,
          // while premium or trial accounts see the queue icon.
          if (!AccountSession.getInstance().isPremiumOrTrial()) {
            offlineStatusIcon.setImageDrawable(
              StringProvider.getInstance().getDrawable(
                R.drawable.ic_img_license_expired
              )
            )
          } else {
            offlineStatusIcon.setImageDrawable(
              StringProvider.getInstance().getDrawable(R.drawable.img_wait_in_queue)
            )
          }
        }
      } else if (episode.offlineMode) {
        downloadIcon.visibility = View.VISIBLE
        downloadIcon.setImageDrawable(StringProvider.getInstance().getDrawable(R.drawable.ico_download))
        downloadIcon.setOnClickListener { v -> onDownloadClicked(this@EpisodeViewHolder, title, episode, v) }
      } else {
        downloadIcon.visibility = View.GONE
      }
    } else {
      // Not playable for this role: the limit text is shown and both the download and status icons
      // stay hidden.
      playZoneLimitText.visibility = View.VISIBLE
    }
    if (!listening) {
      listening = true
      EventBus.getInstance().register(eventListener)
    }
    // The sub-info row collapses when none of its three indicators is visible.
    subInfoLayout.visibility =
      if (playZoneLimitText.visibility == View.VISIBLE || downloadIcon.visibility == View.VISIBLE || offlineStatusIcon.visibility == View.VISIBLE) View.VISIBLE else View.GONE
  }

  private fun onPlayClicked(episode: Episode, title: Title, view: View) {
    val target: EpisodePlayTarget = EpisodePlayTarget()
    target.setTitle(title)
    val buttonEvent: CallToSigningEvent.CallToSigningButton = CallToSigningEvent.CallToSigningButton.EPISODE_PLAYBACK
    target.setGuestLocation(buttonEvent)
    target.setEpisode(episode)
    target.setLocation(PlaySource.DETAIL_EPISODE)
    // Only non-AVOD episodes are gated: guests get a login prompt and other non-premium accounts
    // an upgrade prompt. AVOD episodes, or premium and trial accounts, go straight to playback.
    if (!episode.isAvod && AccountSession.getInstance().isGuest()) {
      DialogLauncher.showLoginPrompt(
        view.getContext(),
        view.getContext().getString(R.string.play_zone_limit),
        view.getContext().getString(R.string.log_in_with_7_days_free_trial_tip),
        callToSigningButton = buttonEvent,
        buttonAction = ButtonClickTracker.ButtonAction.vip_episode_to_sign_up
      )
    } else if (!episode.isAvod && !AccountSession.getInstance().isPremiumOrTrial()) {
      DialogLauncher.showUpgradePrompt(
        view.getContext(),
        view.getContext().getString(R.string.play_zone_limit),
        view.getContext().getString(R.string.upgrade_tip_vip_episode),
        pageSource = AccountEvents.PageSource.TITLE_EPISODE,
        buttonAction = ButtonClickTracker.ButtonAction.vip_episode_to_upgrade
      )
    } else {
      target.launch(view.getContext())
    }
  }

  /**
   * Attached only in the downloaded, non-premium case; for premium or trial accounts neither
   * branch runs, so the tap does nothing.
   */
  private fun onOfflineIconClicked(v: View) {
    if (AccountSession.getInstance().isGuest()) {
      DialogLauncher.showLoginPrompt(
        v.getContext(),
        v.getContext().getString(R.string.play_zone_limit),
        v.getContext().getString(R.string.log_in_with_7_days_free_trial_tip),
        callToSigningButton = CallToSigningEvent.CallToSigningButton.EPISODE_DOWNLOAD,
        buttonAction = ButtonClickTracker.ButtonAction.download_to_sign_up
      )
    } else if (!AccountSession.getInstance()
        .isPremiumOrTrial()
    ) {
      DialogLauncher.showUpgradePrompt(
        v.getContext(),
        v.getContext().getString(R.string.play_zone_limit),
        v.getContext().getString(R.string.upgrade_tip_offline),
        pageSource = AccountEvents.PageSource.DOWNLOAD_BUTTON,
        buttonAction = ButtonClickTracker.ButtonAction.download_to_upgrade
      )
    }
  }

  private fun onDownloadClicked(holder: EpisodeViewHolder, title: Title, episode: Episode, v: View) {
    if (AccountSession.getInstance().isGuest()) {
      DialogLauncher.showLoginPrompt(
        v.getContext(),
        v.getContext().getString(R.string.play_zone_limit),
        v.getContext().getString(R.string.log_in_with_7_days_free_trial_tip),
        callToSigningButton = CallToSigningEvent.CallToSigningButton.EPISODE_DOWNLOAD,
        buttonAction = ButtonClickTracker.ButtonAction.download_to_sign_up
      )
    } else if (!AccountSession.getInstance()
        .isPremiumOrTrial()
    ) {
      DialogLauncher.showUpgradePrompt(
        v.getContext(),
        v.getContext().getString(R.string.play_zone_limit),
        v.getContext().getString(R.string.upgrade_tip_offline),
        pageSource = AccountEvents.PageSource.DOWNLOAD_BUTTON,
        buttonAction = ButtonClickTracker.ButtonAction.remote_cast_to_upgrade
      )
    } else {
      // After the account checks pass, AuthGate runs enqueueDownload behind its login requirement.
      val authGate = AuthGate()
      authGate.requireLogin(v.getContext(), AccountEvents.PageSource.DOWNLOAD_BUTTON, {
        enqueueDownload(episode, title)
      })

      // Rebinds as soon as requireLogin returns, showing whatever status the offline manager
      // reports at that moment; later DownloadEvents for this episode rebind again through
      // eventListener.
      holder.bind(title, episode)
    }
  }

  private fun enqueueDownload(episode: Episode, title: Title) {
    val downloadAction:DownloadAddAction =  DownloadAddAction()
    val episodeId: String = episode.id
    downloadAction.addEpisodeToDownloads(episodeId, title)
  }
}

/*
 * Decides what the title page's main button says and does, based on the user's role and the
 * title's state, and fades the button in. bind tries its branches in order: hidden or mini-series
 * playback for non-valid titles, a sign-up or upgrade prompt for locked roles, guest playback that
 * may first show a history tip, a disabled button when there are no episodes, and otherwise the
 * click presenter's last-played action. The button may be a ConstraintLayout Group, so alpha is
 * written to each referenced view as well as to the group. hideViews zeroes alpha so the next bind
 * fades the button back in, and cancelAnimations stops that fade and any open guest tip dialog.
 */
package app.title

import android.animation.ValueAnimator
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import app.action.LaunchAction
import app.action.EpisodePlayTarget
import app.action.EventAction
import app.action.LoginAction
import app.analytics2.AccountEvents
import app.analytics2.CallToSigningEvent
import app.analytics2.PlaySource
import app.dialog2.DialogLauncher
import app.util.AppUtils
import account.AccountSession
import analytics.ButtonClickTracker
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.model.TitleCompact
import com.belvodex.kktv.sharelibrary.library.model.User
import com.pnikosis.materialishprogress.ProgressWheel
import settings.AppSettings
import app.extensions.hasExtraEpisodes
import app.media.EpisodeLocator

/**
 * Encapsulate the main-button logic
 */
class TitleMainButton(groupMainButton: View, textMainButton: TextView, progressLastPlayed: ProgressWheel) {
    private val groupViews: View
    private val mainButtonText: TextView
    private val progressWheel: ProgressWheel
    /**
     * Filled once in init from the Group's referenced ids, which are looked up in the group's
     * parent; it stays empty when the group view is not a Group.
     */
    private val groupChildren = arrayListOf<View>()
    private var fadeAnimator: ValueAnimator? = null
    /**
     * Set only when a guest is shown the history tip, so that cancelAnimations can cancel it.
     */
    private var tipPopup: DialogLauncher? = null

    init {
        this.groupViews = groupMainButton
        this.mainButtonText = textMainButton
        this.progressWheel = progressLastPlayed

        if (groupMainButton is Group) {
            for (id in groupMainButton.referencedIds) {
                groupChildren.add((groupViews.parent as ViewGroup).findViewById(id))
            }
        }

        // Fixed button width when the flag is set, otherwise 0 so the constraints size it.
        val params = mainButtonText.layoutParams
        if (AppUtils.readBooleanResource(mainButtonText.context)) {
            params.width = mainButtonText.context.resources.getDimensionPixelSize(R.dimen.width_main_button)
        } else {
            params.width = 0
        }
        mainButtonText.layoutParams = params
    }

    /**
     * Returns true when the button should become a sign-up or upgrade prompt instead of playing. A
     * FREE_TRIAL user whose first episode disallows free-trial watching always gets true. EXPIRED
     * and GUEST users get true unless the episode they would play is AVOD; that episode is the
     * last played one if set, and otherwise the first. Example: a guest with no last played
     * episode and an AVOD first episode gets false, so bind falls through to the guest playback
     * branch.
     */
    private fun shouldShowContinue(role: User.Role, title: Title): Boolean {
        val episode = if (title.serials.isEmpty()) null else title.serials[0].episodes[0]
        val shouldUpgrade = episode != null && !episode.allowFreeTrialWatch && role == User.Role.FREE_TRIAL
        if ((role == User.Role.EXPIRED || role == User.Role.GUEST) || shouldUpgrade) {
            if (shouldUpgrade) return true
            // locked roles get the sign-up/upgrade button unless the episode to play is free (AVOD)
            val notFree = if (title.lastPlayed.id.isEmpty()) {
                title.serials.isEmpty() || title.serials[0].episodes.isEmpty() || !title.serials[0].episodes[0].isAvod
            } else {
                // A last-played episode that the locator cannot find in this title counts as not
                // free.
                !EpisodeLocator(title, title.lastPlayed).locate() || !title.lastPlayed.isAvod
            }
            if (notFree) return true
        }
        return false
    }

    fun hideViews() {
        for (child in groupChildren) {
            child.alpha = 0f
        }
        groupViews.alpha = 0f
    }

    fun bind(activity: Activity, title: Title) {
        val clickPresenter = TitleClickPresenter(title, false)
        val accountSession = AccountSession.getInstance()
        val user = accountSession.user
        val role = user?.role ?: User.Role.UNKNOWN
        groupViews.visibility = View.VISIBLE
        when {
            // Branch order matters because each case assumes the earlier ones failed, so the guest
            // branch only sees guests whose episode is free.
            title.status != TitleCompact.Status.VALID -> {
                // coming-soon titles with extra episodes can play the first mini-series episode
                if (!title.hasExtraEpisodes() || title.status !== TitleCompact.Status.COMING_SOON) {
                    groupViews.visibility = View.GONE
                } else {
                    groupViews.visibility = View.VISIBLE
                    val firstEpisode = title.extra.serials[0].episodes[0]
                    mainButtonText.setOnClickListener(EpisodePlayTarget()
                            .setPosition(AccountEvents.PageSource.TITLE_DETAIL)
                            .setTitle(title.extra)
                            .setEpisode(firstEpisode))
                    mainButtonText.text = String.format(activity.getString(R.string.mini_series_first_playback), firstEpisode.name)
                }
            }
            shouldShowContinue(role, title) -> {
                val action: LaunchAction
                if (accountSession.isGuest()) {
                    // The tracking event is posted when this branch is bound, before any click.
                    ButtonClickTracker.post(ButtonClickTracker.ButtonAction.continue_tips_to_sign_up)
                    action = LoginAction().addCallback(CallToSigningEvent()
                            .withButtonPosition(CallToSigningEvent.CallToSigningButton.DETAIL_PLAY_BUTTON))
                } else {
                    ButtonClickTracker.post(ButtonClickTracker.ButtonAction.continue_tips_to_upgrade)
                    action = EventAction().setEventType(AccountEvents.PageSource.TITLE_DETAIL)
                }
                mainButtonText.setOnClickListener(action)
                mainButtonText.text = activity.getString(if (role === User.Role.GUEST)
                    R.string.log_in_with_7_days_free_trial_tip
                else
                    R.string.btn_upgrade)
            }
            role === User.Role.GUEST -> {
                if (title.hasFirstEpisode()) {
                    val target = EpisodePlayTarget()
                            .setPosition(AccountEvents.PageSource.TITLE_DETAIL)
                            .setGuestLocation(CallToSigningEvent.CallToSigningButton.DETAIL_PLAY_BUTTON)
                            .setTitle(title)
                            .setEpisode(title.serials[0].episodes[0])

                    // Guest clicks go through onMainButtonClick so that the watch-history tip can
                    // be shown once before playback.
                    mainButtonText.setOnClickListener {view -> onMainButtonClick(title, this@TitleMainButton, activity, target, view)}
                }
                mainButtonText.text = activity.getString(R.string.title_playback)
            }
            title.serials.isEmpty() -> {
                // Disabling the group also lowers the fade target below to 0.7.
                groupViews.isEnabled = false
                mainButtonText.setOnClickListener(null)
                mainButtonText.text = activity.getString(R.string.title_playback)
            }
            else -> {
                mainButtonText.setOnClickListener(clickPresenter.createClickListenerFor(PlaySource.LAST_PLAYED))
                mainButtonText.text = clickPresenter.text
            }
        }

        // Guests always show zero progress, whatever lastPlayed holds.
        val progress = if (role === User.Role.GUEST) 0f else title.lastPlayed.getProgress()
        progressWheel.setProgress(progress)

        // Fades only when alpha is below 1, as after hideViews; the animator runs for 300 ms from
        // 0 to 1, or to 0.7 when the group is disabled.
        if (groupViews.alpha < 1) {
            fadeAnimator = ValueAnimator.ofFloat(0f, if (groupViews.isEnabled) 1f else 0.7f).setDuration(300)
            fadeAnimator?.addUpdateListener { animation -> onFadeUpdate(this@TitleMainButton, animation) }
            fadeAnimator?.start()
        }
    }

    fun cancelAnimations() {
        fadeAnimator?.cancel()
        tipPopup?.cancel()
    }

    companion object {

        private fun onFadeUpdate(mainButton: TitleMainButton, animator: ValueAnimator) {
            for (view in mainButton.groupChildren) {
                // The cast holds because the animator was built with ofFloat.
                view.alpha = animator.animatedValue as Float
            }
            mainButton.groupViews.alpha = animator.animatedValue as Float
        }

        private fun onMainButtonClick(title: Title, mainButton: TitleMainButton, activity: Activity, transition: EpisodePlayTarget, view: View) {
            val manager = AppSettings.getInstance()!!.themeSettings
            // Plays at once when the guest has no history for this title or has already seen the
            // tip; otherwise it shows the login prompt and passes the play target along. Example:
            // with a history count of 2 and no tip shown yet, the first click shows the prompt and
            // marks it shown, so the next click plays directly.
            if (manager.getGuestHistoryCount(title.id) < 1 || manager.isGuestHistoryTipShown(title.id)) {
                transition.launch(activity)
                return
            }

            mainButton.tipPopup = DialogLauncher.showLoginPrompt(activity,
                    activity.getString(R.string.guest_tip_history_title),
                    activity.getString(R.string.guest_tip_history_description),
                    null, activity.getString(R.string.play_zone_next_time), null,
                    transition, CallToSigningEvent.CallToSigningButton.GUEST_WATCH_HISTORY_TIP,
                    ButtonClickTracker.ButtonAction.continue_tips_to_sign_up)

            manager.markGuestHistoryTipShown(title.id)
        }
    }
}

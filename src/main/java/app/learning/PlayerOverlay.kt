/*
 * Shows and hides the player's overlay controls from a set of mode flags, and hides them again
 * after an idle delay. Most set* methods only store a flag, which takes effect the next time
 * applyVisibility runs. That happens through setAdMode, reapplyVisibility, hideControls,
 * setHideLock or a lock-button tap. setAdMode is the main re-layout entry: it refreshes the lock
 * button, redraws the views unless the lock is selected, and restarts the auto-hide timer.
 * bindTitle fills the sign-up action tip for guest and expired users.
 */
package app.learning

import android.view.View
import android.widget.TextView
import com.belvodex.kktv.App
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.model.User
import account.AccountSession
import app.media.EpisodeLocator
import app.playback2.PlayPauseController
import app.text.SpannableTextBuilder
import resource.StringProvider
import app.util.DelayHandler
import java.util.Random

class PlayerOverlay(
    private val systemUi: FullscreenController,
    private val controllerLayout: View,
    private val playPause: PlayPauseController,
    private val seekControls: SeekControls2,
    private val learning: LearningPanel,
    private val toolbar: View,
    private val seekPanel: View,
    private val bottomBar: View,
    private val topBar: View,
    private val actionTip: TextView,
    private val lockButton: View,
    private val castHint: View,
    private val removeAdsText: TextView,
    private val backButton: View,
) {
    private val handler = DelayHandler(controllerLayout.context)

    private var pinned = false
    private var casting = false
    private var atvCast = false
    private var inputLocked = false
    private var hideControls = false
    private var seekDisabled = false
    private var adMode = false
    private var showRemoveAds = false
    private var hideLock = false
    private var autoHide = true
    private var episode: Episode = Episode()
    private var removeAdsClickListener: View.OnClickListener? = null

    /**
     * Posted by scheduleAutoHide. It hides only when isControlsVisible reports something shown, so
     * a late run on hidden controls does nothing.
     */
    private val hideRunnable = Runnable {
        if (isControlsVisible()) hideControls()
    }

    init {
        // Tapping a selected lock unlocks and redraws through setAdMode(false, true), which also
        // leaves ad mode. Tapping an unselected lock hides every control and restarts the
        // auto-hide timer.
        lockButton.setOnClickListener { v ->
            if (v.isSelected) {
                v.isSelected = false
                setAdMode(false, true)
            } else {
                v.isSelected = true
                hideControls()
                cancelAutoHide()
                if (autoHide) scheduleAutoHide()
            }
        }
    }

    /**
     * Disabling goes through setAdMode(false, true), which cancels the pending hide and, with
     * autoHide now false, posts none. It also clears ad mode and redraws the controls.
     */
    fun setAutoHide(enabled: Boolean) {
        autoHide = enabled
        if (enabled) scheduleAutoHide() else setAdMode(false, true)
    }

    fun setPinned(value: Boolean) { pinned = value }

    /**
     * The flag is stored even while casting, but the views are left alone then. Otherwise it hides
     * all controls at once, and while hideLock is true the seek panel stays VISIBLE.
     */
    fun setHideLock(value: Boolean) {
        hideLock = value
        if (casting) return
        if (value) lockButton.visibility = View.GONE
        applyVisibility(View.GONE)
    }

    fun setCasting(value: Boolean) { casting = value }

    fun setAtvCast(value: Boolean) { atvCast = value }

    fun setHideControlsFlag(value: Boolean) { hideControls = value }

    fun setSeekDisabled(value: Boolean) { seekDisabled = value }

    fun setInputLocked(value: Boolean) { inputLocked = value }

    /**
     * updateLockVisibility runs first, but applyVisibility sets the lock button again when the
     * lock is not selected. So the first result only survives while the lock is selected. The
     * timer is cancelled before posting so that one hide is pending.
     */
    fun setAdMode(value: Boolean = false, showRemoveAds: Boolean = true) {
        adMode = value
        this.showRemoveAds = showRemoveAds
        updateLockVisibility()
        val locked = lockButton.isSelected
        if (!locked) resetVisibility()
        cancelAutoHide()
        if (autoHide) scheduleAutoHide()
    }

    /**
     * showRemoveAds takes its default here, so a reapply resets it to true even if the last
     * setAdMode call passed false.
     */
    fun reapplyVisibility() {
        setAdMode(adMode)
    }

    fun stopAutoHide() {
        cancelAutoHide()
    }

    fun isLockSelected(): Boolean = lockButton.isSelected

    /**
     * With input locked, applyVisibility forces the play/pause and lock buttons to GONE, so the
     * toolbar is checked instead. In ad mode the controls always count as visible.
     */
    fun isControlsVisible(): Boolean {
        return if (inputLocked) {
            toolbar.visibility == View.VISIBLE
        } else {
            adMode || playPause.isVisible() || lockButton.visibility == View.VISIBLE
        }
    }

    fun hideControls() {
        // This is a no-op while casting, which leaves the cast overlay in place.
        if (casting) return
        lockButton.visibility = View.GONE
        applyVisibility(View.GONE)
        systemUi.enterFullscreen()
    }

    fun bindTitle(
        title: Title,
        episode: Episode,
        actionTipClick: View.OnClickListener?,
        removeAdsClick: View.OnClickListener?,
        backClick: View.OnClickListener?,
    ) {
        this.episode = episode
        this.removeAdsClickListener = removeAdsClick
        // Only guest and expired users get a tip here. For other roles actionTip keeps whatever
        // text and listener it had.
        val role = AccountSession.sharedInstance.user?.role
        if (role == User.Role.GUEST || role == User.Role.EXPIRED) {
            actionTip.setOnClickListener(actionTipClick)
            val locator = EpisodeLocator(title, episode)
            if (role == User.Role.GUEST) {
                // A negative serial index gives an empty list, so freeCount 0 equals size 0 and
                // the all-free tip is chosen. With 10 episodes of which 3 can play, the part-free
                // format gets 3.
                val episodes = if (locator.serialIndex() >= 0)
                    title.serials[locator.serialIndex()].episodes else ArrayList()
                val freeCount = episodes.count { it.canPlayback(role) }
                val splitTip = when {
                    freeCount == episodes.size -> actionTip.context
                        .getString(R.string.player_sign_up_tip_in_guest_all_free)
                    freeCount == 1 -> actionTip.context
                        .getString(R.string.player_sign_up_tip_in_guest_one_free)
                    else -> {
                        val format = actionTip.context
                            .getString(R.string.player_sign_up_tip_in_guest_part_free)
                        format.format(freeCount)
                    }
                }
                // The last four characters of the tip are drawn in the accent colour.
                actionTip.text = SpannableTextBuilder.build(
                    actionTip.context, splitTip, R.color.accent_01,
                    actionTip.textSize.toInt(), splitTip.length - 4, 4)
            } else {
                // A title with a non-empty parentTitleId gets no hint, and the tip is hidden
                // below.
                val hint = if (title.parentTitleId.isEmpty()) {
                    if (locator.serialIndex() < 0) {
                        val tips = ArrayList(actionTip.context.resources
                            .getStringArray(R.array.player_expired_sign_up).asList())
                        tips[Random().nextInt(tips.size)]
                    } else {
                        title.serials[locator.serialIndex()].avodEpisodeHint + " " +
                            StringProvider.getInstance().getString(R.string.expired_tool_tip)
                    }
                } else null
                if (hint != null) {
                    // The highlighted tail is shorter for the random sign-up tips than for the serial hint
                    val highlightLength = if (locator.serialIndex() < 0) 4 else 6
                    actionTip.text = SpannableTextBuilder.build(
                        actionTip.context, hint, R.color.accent_01,
                        actionTip.textSize.toInt(), hint.length - highlightLength, highlightLength)
                } else {
                    actionTip.visibility = View.GONE
                }
            }
        }
        backClick?.let { backButton.setOnClickListener(it) }
    }

    private fun updateLockVisibility() {
        // The lock button is visible only when not casting, input is not locked and learning is
        // inactive.
        lockButton.visibility = if (!casting && !inputLocked && !learning.isLearningActive) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun resetVisibility() {
        applyVisibility(View.VISIBLE)
        // Ad mode shows its own controls yet keeps the system UI in fullscreen.
        if (adMode) systemUi.enterFullscreen()
    }

    private fun applyVisibility(visibility: Int) {
        // pinned forces every view derived from baseVisibility to GONE, whatever was requested.
        val baseVisibility = if (pinned) View.GONE else visibility
        controllerLayout.visibility = effectiveVisibility(baseVisibility)
        playPause.setButtonVisibility(if (inputLocked || adMode) View.GONE else baseVisibility)
        // The first argument is true only when hiding, so the seconds labels hide with the
        // buttons. A general show never reveals them again.
        seekControls.setRewindVisibility(baseVisibility != View.VISIBLE,
            if (inputLocked || adMode || learning.isLearningActive || seekDisabled) View.GONE else baseVisibility)
        seekControls.setFastForwardVisibility(baseVisibility != View.VISIBLE,
            if (inputLocked || adMode || learning.isLearningActive || seekDisabled) View.GONE else baseVisibility)
        // The lock button appears only when none of these six flags is set.
        lockButton.visibility = if (hideControls || adMode || learning.isLearningActive ||
            inputLocked || casting || hideLock) View.GONE else baseVisibility

        toolbar.visibility = if (adMode) View.GONE else baseVisibility
        applySeekPanelVisibility(effectiveVisibility(baseVisibility))

        bottomBar.visibility = if (adMode) View.GONE else baseVisibility
        bottomBar.setBackgroundResource(if (casting) R.color.black_mask_cc else R.drawable.img_player_bottom_g)
        topBar.visibility = if (adMode) View.GONE else baseVisibility
        topBar.setBackgroundResource(if (casting) R.color.black_mask_cc else R.drawable.img_player_header_g)
        // The cast hint follows the requested visibility only while casting. Its text uses the
        // Android TV or the Chromecast string, depending on atvCast.
        castHint.visibility = if (casting) baseVisibility else View.GONE
        if (casting) {
            castHint.findViewById<TextView>(R.id.cast_tip_play).text =
                castHint.context.getString(
                    if (atvCast) R.string.casttoatv_tip_play else R.string.chromecast_tip_play)
        }

        // In ad mode the back button and the optional remove-ads prompt replace the action tip.
        // The prompt's first four characters are highlighted, and its wording depends on whether
        // the user is a guest.
        if (adMode) {
            removeAdsText.visibility = if (showRemoveAds) View.VISIBLE else View.GONE
            backButton.visibility = View.VISIBLE
            actionTip.visibility = View.GONE
            val tipStringResId = if (!AccountSession.sharedInstance.isGuest()) {
                R.string.player_upgrade_tip_to_remove_ads
            } else {
                R.string.player_sign_up_tip_to_remove_ads
            }
            removeAdsText.text = SpannableTextBuilder.build(
                removeAdsText.context,
                removeAdsText.context.getString(tipStringResId),
                R.color.accent_01,
                removeAdsText.textSize.toInt(),
                0, 4)
            removeAdsText.setOnClickListener(removeAdsClickListener)
        } else {
            removeAdsText.visibility = View.GONE
            backButton.visibility = View.GONE
            // When showing, the tip stays hidden for premium or trial users, for episodes
            // App.offline has, and when bindTitle left no text. When hiding, it takes
            // baseVisibility unless it has no text.
            if (baseVisibility == View.VISIBLE) {
                actionTip.visibility = if (AccountSession.sharedInstance.isPremiumOrTrial() ||
                    App.offline.hasEpisode(episode.id) || actionTip.text.isEmpty()) View.GONE else View.VISIBLE
            } else {
                actionTip.visibility = if (actionTip.text.isEmpty()) View.GONE else baseVisibility
            }
        }
    }

    /**
     * The controller layout and seek panel drop out when input is locked, in ad mode, when
     * controls are flagged hidden, or when seeking is disabled, whatever visibility is requested.
     */
    private fun effectiveVisibility(visibility: Int): Int {
        return if (inputLocked || adMode || hideControls || seekDisabled)
            View.GONE
        else
            visibility
    }

    private fun applySeekPanelVisibility(visibility: Int) {
        // hideLock keeps the seek panel VISIBLE even while the rest of the overlay is hidden.
        seekPanel.visibility = if (hideLock) View.VISIBLE else visibility
    }

    private fun scheduleAutoHide() {
        // The controls hide 4000 ms after posting unless cancelAutoHide removes the runnable
        // first.
        handler.postDelayed(hideRunnable, 4000L)
    }

    private fun cancelAutoHide() {
        handler.removeCallbacks(hideRunnable)
    }
}

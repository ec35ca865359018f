/*
 * Intercepts the media route button's dialog to record where it was tapped and to limit casting to
 * premium or free-trial accounts. Guests get a sign-in prompt and other ineligible users get an
 * upgrade prompt, and in both cases no route chooser opens. Eligible users fall through to the
 * standard dialog.
 */
package ui.components

import account.AccountSession
import analytics.ButtonClickTracker
import android.app.Activity
import android.content.Context
import androidx.mediarouter.app.MediaRouteButton
import app.analytics2.AccountEvents
import app.analytics2.CallToSigningEvent
import app.analytics2.CastButtonEvent
import app.dialog2.PromptDialogs
import com.belvodex.kktv.R
import com.belvodex.kktv.ui.page.activity.CastActivity
import com.belvodex.kktv.ui.page.activity.MainActivity
import com.belvodex.kktv.ui.page.activity.NewPlayerActivity
import com.belvodex.kktv.ui.page.activity.TitleDetailActivity

class CastRouteButton(context: Context) : MediaRouteButton(context) {

    var activity: CastActivity? = null

    override fun showDialog(): Boolean {
        // Main and title-detail taps log a cast-button location; in the player, a player-open
        // report is sent instead.
        when (this.activity as Activity?) {
            is MainActivity -> {
                CastButtonEvent().trackLocation(CastButtonEvent.CastButtonLocation.MAIN)
            }
            is TitleDetailActivity -> {
                CastButtonEvent().trackLocation(CastButtonEvent.CastButtonLocation.TITLE_DETAIL)
            }
            is NewPlayerActivity -> {
                (activity as NewPlayerActivity).reportPlayerOpen()
            }
        }

        // Tracking runs before this check, so refused taps are still counted.
        if (!AccountSession.sharedInstance.isPremiumOrTrial()) {
            // With no activity attached, no prompt is shown, but the dialog is still refused.
            if (activity != null) {
                if (AccountSession.sharedInstance.isGuest()) {
                    PromptDialogs.showSignInPrompt(
                        activity as Context,
                        activity?.getString(R.string.play_zone_limit),
                        activity?.getString(R.string.sign_up_tip_chrome_cast),
                        callToSigningButton = CallToSigningEvent.CallToSigningButton.AVOD_CAST,
                        buttonAction = ButtonClickTracker.ButtonAction.remote_cast_to_sign_up,
                    )
                } else {
                    PromptDialogs.showUpgradePrompt(
                        activity as Context,
                        description = activity!!.getString(R.string.non_vip_output_detected),
                        pageSource = AccountEvents.PageSource.AVOD_CAST,
                        buttonAction = ButtonClickTracker.ButtonAction.vip_episode_to_upgrade,
                    )
                }
            }
            return false
        }
        return super.showDialog()
    }
}

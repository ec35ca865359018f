/*
 * Runs two checks before playback on a BasePlaybackController. Each check ends by calling the
 * given continuation or by closing the activity. guardRatedContent looks at the current title's
 * child lock and rating. guardMobileNetwork asks for confirmation when the app settings restrict
 * streaming.
 */
package app.playback

import android.content.DialogInterface
import com.belvodex.kktv.R
import dialog.AlertDialogFactory
import dialog.DialogButton
import app.playback2.BasePlaybackController
import settings.AppSettings

abstract class PlaybackGuardActivity : BasePlaybackController() {
    private var bypassAllowed = false
    private var dialogShown = false

    fun guardRatedContent(continuePlayback: (Boolean) -> Unit) {
        // With a child lock, the callback gets the inverse of bypassAllowed and no dialog is
        // shown, so setBypassAllowed must be called beforehand to take effect.
        if (getTitle().hasChildLock) {
            continuePlayback(!bypassAllowed)
        } else if (getTitle().rating >= 18 && !dialogShown) {
            dialogShown = true
            AlertDialogFactory.showSimpleDialog(
                    getActivity(),
                    "",
                    getActivity().getString(R.string.violate_content_limited_description),
                    DialogButton(getActivity().getString(R.string.violate_content_limited_description_no)) { dialog: DialogInterface?, _: Int -> finishActivity(getActivity(), dialog) },
                    null,
                    DialogButton(getActivity().getString(R.string.violate_content_limited_description_yes)) { _: DialogInterface?, _: Int -> continuePlayback(false) },
                    DialogInterface.OnCancelListener { dialog: DialogInterface? -> finishActivity(getActivity(), dialog) }, true)
        } else {
            continuePlayback(false)
        }
    }

    fun guardMobileNetwork(continuePlayback: () -> Unit) {
        // checkNotNull throws IllegalStateException when getInstance returns null.
        val settings = checkNotNull(AppSettings.getInstance())

        if (settings.playbackPreferences.isStreamingRestricted) {
            val msg = getActivity().getString(R.string.playback_via_mobile_network)
            AlertDialogFactory.showAlert(getActivity(), "", msg,
                    DialogButton(getActivity().getString(R.string.title_playback)) { _, _ -> continuePlayback() },
                    DialogButton(getActivity().getString(R.string.cancel)) { _, _ -> getActivity().finish() })
        } else {
            continuePlayback()
        }
    }

    fun setBypassAllowed(allowed: Boolean) {
        bypassAllowed = allowed
    }
}

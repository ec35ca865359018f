/*
 * Schedules and shows a DialogFragment through a FragmentManager, either immediately or after a
 * delay posted on a DelayHandler. A caller builds a DialogLauncher with the fluent setters, then
 * calls show(), which checks the required state and consults an optional ShowCallback before
 * posting showDialogTask. The companion functions use the same path with a zero delay to open a
 * GeneralTipDialog for login or upgrade prompts, first reporting the triggering button to
 * ButtonClickTracker.
 */
package app.dialog2

import analytics.ButtonClickTracker
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.action.EventAction
import app.action.LaunchAction
import app.action.LoginAction
import app.action.NoOpTarget
import app.alert.AlertConfig
import app.analytics2.AccountEvents
import app.analytics2.CallToSigningEvent
import app.dialog.GeneralTipDialog
import app.util.DelayHandler
import app.util.AppUtils
import com.belvodex.kktv.R

class DialogLauncher {

    /**
     * Lets the caller veto the request through canShow() before anything is scheduled, and be told
     * through onShow() once the fragment has been handed to the manager.
     */
    interface ShowCallback {
        fun canShow(): Boolean
        fun onShow()
    }

    /**
     * A single Runnable instance is kept so that cancel() can remove exactly the task that show()
     * posted.
     */
    private val showDialogTask = Runnable { showDialog() }
    private var dialogFragment: DialogFragment? = null
    private var fragmentManager: FragmentManager? = null
    private var pendingRunnable: Runnable? = null
    private var handler: DelayHandler? = null
    private var listener: ShowCallback? = null
    /**
     * Wait in milliseconds before the dialog appears when show() is not asked to skip the delay;
     * setDelay(0) still posts, so the dialog appears on a later handler turn rather than inside
     * show().
     */
    private var delayMillis: Long = 1000

    /**
     * Does nothing without a dialog, or when its dialog is already on screen, so a second run of
     * the task cannot stack a duplicate.
     */
    private fun showDialog() {
        AppUtils.runSafely(pendingRunnable)
        if (dialogFragment == null) {
            return
        }
        if (dialogFragment?.dialog?.isShowing == true) {
            return
        }
        try {
            // The fragment is removed first so that show() can add it again even if it is still
            // attached from an earlier display; both steps allow state loss, so they can run after
            // the host has saved its state.
            val ft = fragmentManager!!.beginTransaction()
            dialogFragment?.apply {
                ft.remove(this).commitAllowingStateLoss()
                show(this@DialogLauncher.fragmentManager!!, "")
            }
            listener?.onShow()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only reaches the handler created by the most recent show() with a non-null context; before
     * that call, or after an immediate show, there is nothing pending to remove.
     */
    fun cancel() {
        handler?.removeCallbacks(showDialogTask)
    }

    fun setDelay(delayTime: Long) = apply { delayMillis = delayTime }

    fun setDialog(dialog: DialogFragment?) = apply {
        dialogFragment = dialog
    }

    fun setFragmentManager(fragmentManager: FragmentManager?) = apply {
        this.fragmentManager = fragmentManager
    }

    fun show(
        context: Context?,
        callback: ShowCallback? = null,
        skipDelay: Boolean = false
    ) = apply {
        // Both setters must run before show(); a missing one fails fast with an AssertionError
        // instead of a later null dereference.
        fragmentManager?: throw AssertionError("setFragmentManager() is required!!")
        dialogFragment?: throw AssertionError("You MUST fill one of properties 'setDialog()'")
        this.listener = callback
        // A callback that refuses to show cancels the whole request
        if (callback != null && !callback.canShow()) {
            return@apply
        }
        if (context != null) {
            // Each show() replaces the handler, so an earlier posted task stays on the previous
            // handler and is out of cancel()'s reach.
            handler = DelayHandler(context)
            if (skipDelay) {
                showDialog()
            } else {
                handler?.postDelayed(showDialogTask, delayMillis)
            }
        }
    }

    fun showWithListener(
        context: Context?,
        listener: ShowCallback?
    ) = show(context, listener, false)

    companion object {

        // Shows a login prompt only when the context is an AppCompatActivity and returns the
        // launcher so the caller can cancel it; any other context gives null and records no click.
        // Missing texts fall back to empty strings, except the confirm label, which comes from a
        // string resource.
        fun showLoginPrompt(
                context: Context,
                title: String? = null,
                description: String? = null,
                confirmText: String? = null,
                cancelText: String? = null,
                positiveAction: LaunchAction? = null,
                negativeAction: LaunchAction? = null,
                callToSigningButton: CallToSigningEvent.CallToSigningButton? = null,
                buttonAction: ButtonClickTracker.ButtonAction? = null): DialogLauncher? {
            if (context is AppCompatActivity) {
                if (buttonAction != null) {
                    ButtonClickTracker.post(buttonAction)
                }
                return DialogLauncher()
                        .setDelay(0)
                        .setFragmentManager(context.supportFragmentManager)
                        .setDialog(GeneralTipDialog.newInstance(
                                AlertConfig()
                                        .setCancelable(false)
                                        .setTitle(title ?: "")
                                        .setDescription(description ?: "")
                                        .setConfirmText(confirmText ?: context.getString(R.string.login_sign_up))
                                        .setPositiveAction(positiveAction ?: LoginAction().addCallback(CallToSigningEvent().withButtonPosition(callToSigningButton ?: CallToSigningEvent.CallToSigningButton.UNKNOWN)))
                                        .setCancelText(cancelText ?: "")
                                        .setNegativeAction(negativeAction ?: NoOpTarget())
                                        .setCancelable(true)
                                        .setCloseOnBack(true)
                        ))
                        .show(context)
            }
            return null
        }

        // Same gate and return contract as showLoginPrompt, but the default title and confirm
        // label come from resources and there is no cancel action.
        fun showUpgradePrompt(
                context: Context,
                title: String? = null,
                description: String? = null,
                upgradeText: String? = null,
                positiveAction: LaunchAction? = null,
                pageSource: AccountEvents.PageSource? = null,
                buttonAction: ButtonClickTracker.ButtonAction? = null): DialogLauncher? {
            if (context is AppCompatActivity) {
                if (buttonAction != null) {
                    ButtonClickTracker.post(buttonAction)
                }
                return DialogLauncher()
                        .setDelay(0)
                        .setFragmentManager(context.supportFragmentManager)
                        .setDialog(GeneralTipDialog.newInstance(
                                AlertConfig()
                                        .setCancelable(false)
                                        .setTitle(title ?: context.getString(R.string.play_zone_limit))
                                        .setDescription(description ?: "")
                                        .setConfirmText(upgradeText ?: context.getString(R.string.account_right_upgrade_content))
                                        .setPositiveAction(positiveAction ?: EventAction().setEventType(pageSource ?: AccountEvents.PageSource.UNKNOWN))
                                        .setCancelable(true)
                                        .setCloseOnBack(true)
                        ))
                        .show(context)
            }
            return null
        }

    }
}

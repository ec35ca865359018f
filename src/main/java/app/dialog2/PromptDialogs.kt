/*
 * Shows simple confirm-or-cancel alert dialogs that push the current account toward upgrading or
 * signing in. Each function first checks the shared AccountSession and returns silently when the
 * prompt does not apply, so the click is recorded only for dialogs that are actually shown. The
 * buttons dismiss the dialog and then run the caller's ActionCallback, falling back to a built-in
 * launch action when confirm has no callback.
 */
package app.dialog2

import account.AccountSession
import analytics.ButtonClickTracker
import android.content.Context
import app.action.EventAction
import app.action.LoginAction
import app.analytics2.AccountEvents
import app.analytics2.CallToSigningEvent
import com.belvodex.kktv.R
import dialog.AlertDialogFactory
import dialog.DialogButton

class PromptDialogs {

    fun interface ActionCallback {
        fun onAction()
    }
    companion object {

        fun showUpgradePrompt(
            context: Context,
            title: String? = null,
            description: String? = null,
            upgradeText: String? = null,
            cancelText: String? = null,
            onConfirm: ActionCallback? = null,
            onCancel: ActionCallback? = null,
            pageSource: AccountEvents.PageSource? = null,
            buttonAction: ButtonClickTracker.ButtonAction? = null
        ) {
            // Premium or trial accounts never see the upgrade prompt.
            if (AccountSession.sharedInstance.isPremiumOrTrial()) return
            if (buttonAction != null) {
                ButtonClickTracker.post(buttonAction)
            }
            val title = title?: context.getString(R.string.play_zone_limit)
            val upgradeText = upgradeText?: context.getString(R.string.account_right_upgrade_content)
            val confirmButton = DialogButton(upgradeText) { dialog, which ->
                dialog.dismiss()
                // onAction() returns Unit, which is non-null, so the elvis branch runs only when
                // onConfirm is null; for example, passing no onConfirm with pageSource null
                // launches an EventAction with UNKNOWN.
                onConfirm?.onAction()?: EventAction().setEventType(pageSource ?: AccountEvents.PageSource.UNKNOWN).launch(context)
            }
            // Both prompts share the same default cancel label.
            val cancelText = cancelText?: context.getString(R.string.play_zone_next_time)
            val cancelButton = DialogButton(cancelText) { dialog, which ->
                dialog.dismiss()
                // With no onCancel, the cancel button only closes the dialog.
                onCancel?.onAction()
            }
            AlertDialogFactory.showSimpleDialog(context, title, description, confirmButton, null, cancelButton, null, false)
        }


        fun showSignInPrompt(
                context: Context,
                title: String? = null,
                description: String? = null,
                confirmText: String? = null,
                cancelText: String? = null,
                onConfirm: ActionCallback? = null,
                onCancel: ActionCallback? = null,
                callToSigningButton: CallToSigningEvent.CallToSigningButton? = null,
                buttonAction: ButtonClickTracker.ButtonAction? = null) {
            // Only guest sessions get the sign-in prompt; any signed-in account returns before
            // tracking.
            if (!AccountSession.sharedInstance.isGuest()) return
            if (buttonAction != null) {
                ButtonClickTracker.post(buttonAction)
            }
            val confirmText = confirmText?: context.getString(R.string.sign_up_now)
            val confirmButton = DialogButton(confirmText) { dialog, which ->
                dialog.dismiss()
                // As in the upgrade prompt, a supplied onConfirm replaces the default LoginAction
                // entirely rather than running alongside it.
                onConfirm?.onAction()?: LoginAction()
                        .addCallback(CallToSigningEvent().withButtonPosition(callToSigningButton?: CallToSigningEvent.CallToSigningButton.UNKNOWN))
                        .launch(context)
            }
            val cancelText = cancelText?: context.getString(R.string.play_zone_next_time)
            val cancelButton = DialogButton(cancelText) { dialog, which ->
                dialog.dismiss()
                onCancel?.onAction()
            }
            // Unlike confirmText, the title is passed through unchanged, so a null title reaches
            // the factory as null.
            AlertDialogFactory.showSimpleDialog(context, title, description, confirmButton, null, cancelButton, null, false)
        }
    }

}

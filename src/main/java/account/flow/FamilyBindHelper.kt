/*
 * Submits a family-plan invite code and reports the outcome in a tip dialog. The caller sets
 * inviteCode and then calls submitInviteCode, which sends one request and clears the code. On
 * success the request's listener resets the shared account session. On error it maps the server's
 * status message to a title, a text and an optional support button. showDialog builds the alert
 * config and shows it through the context's fragment manager, so the context passed in must be an
 * AppCompatActivity. The two private actions wired to the success dialog post a RefreshEvent when
 * pressed.
 */
package account.flow

import account.AccountSession
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import api.ApiError
import api.ApiStatus
import api.HttpRequest
import app.action.MainAction
import app.action.NoOpTarget
import app.action.UrlAction
import app.alert.AlertConfig
import app.auth.FamilyAuthRequest
import app.dialog.GeneralTipDialog
import app.dialog2.DialogLauncher
import com.belvodex.kktv.R
import com.belvodex.kktv.ui.page.activity.MainActivity
import events.RefreshEvent
import org.json.JSONException
import org.json.JSONObject
import eventbus.EventBus

class FamilyBindHelper(private val context: Context) {

    /**
     * Read by submitInviteCode: a null value makes that call do nothing, and it is set back to
     * null once the request is sent, so each assignment is submitted at most once.
     */
    var inviteCode: String? = null

    fun submitInviteCode() {
        inviteCode?.let { code ->
            val request = FamilyAuthRequest(code)
            request.setListener(object : HttpRequest.Listener {
                override fun onSuccess() {
                    // Only the success path resets the shared session; every error path leaves it
                    // untouched.
                    AccountSession.getSharedInstance().reset()

                    val title = context.getString(R.string.family_bind_success_title)
                    val message = context.getString(R.string.family_bind_success_message)

                    showDialog(title, message)
                }

                override fun onError(error: ApiError?) {
                    var title = context.getString(R.string.family_bind_error_title)
                    // These defaults stay when the error body is missing, is not JSON, or carries
                    // a message not matched below.
                    var message = context.getString(R.string.family_bind_error_message_unknown)
                    var showSupport = true

                    try {
                        val jsonString = error?.message

                        // only the "vip not allow" case keeps the support button
                        showSupport = false
                        if (!jsonString.isNullOrEmpty()) {
                            // The error message is parsed as a JSON object, and the message of the
                            // ApiStatus built from it selects the text; unmatched values fall
                            // through with the defaults.
                            when (ApiStatus(JSONObject(jsonString)).message) {
                                "vip not allow" -> {
                                    // not vip user
                                    message = context.getString(R.string.family_bind_error_message_vip_not_allow)
                                    showSupport = true
                                }
                                "already in family plan" -> {
                                    // 1. already in family plan: user get in other family plan
                                    message = context.getString(R.string.family_bind_error_message_alreay_in_family_plan)
                                }
                                "exceed family limit" -> {
                                    // 2. fulled on member size
                                    message = context.getString(R.string.family_bind_error_message_exceed_limit)
                                }
                                "not valid invite code" -> {
                                    // 3. invite code was wrong
                                    title = context.getString(R.string.family_bind_error_title_invalid_code)
                                    message = context.getString(R.string.family_bind_error_message_invalid_code)
                                }
                            }
                        }
                    } catch (e: JSONException) {
                        // A body that is not valid JSON lands here and shows the unknown-error
                        // dialog without a support button.
                        showSupport = false
                        e.printStackTrace()
                    }

                    // Passing isSuccess as false selects the got-it button instead of the
                    // featured-page action and skips the refresh-on-cancel action.
                    showDialog(title, message, showSupport, false)
                }
            })
            request.execute()
            inviteCode = null
        }
    }

    fun showDialog(title: String, message: String, showSupport: Boolean = false, isSuccess: Boolean = true) {
        // On success the bottom button is paired with FeaturedAction; on error it is paired with a
        // plain NoOpTarget and the got-it label.
        val (downAction, buttonText) = if (isSuccess) {
            FeaturedAction() to context.getString(R.string.family_bind_success_button)
        } else {
            NoOpTarget() to context.getString(R.string.got_it)
        }

        val config = AlertConfig()
            .setTitle(title)
            .setDescription(message)
            .setCancelText(buttonText)
            .setNegativeAction(downAction)
            .apply {
                // dismiss action
                if (isSuccess) {
                    // Only the success dialog gets a cancel action, so dismissing it without
                    // pressing the button still posts a RefreshEvent.
                    setCancelAction(DismissAction())
                }
                if (showSupport) {
                    // The support button is a positive action that opens a fixed help article URL.
                    setConfirmText(context.getString(R.string.support))
                        .setPositiveAction(
                            UrlAction().setUrl("https://help.example/hc/zh-tw/articles/6004411002895")
                        )
                }
            }

        // The zero delay and a callback whose canShow always returns true let the dialog show at
        // once; the cast throws if the context is not an AppCompatActivity.
        DialogLauncher()
            .setDelay(0)
            .setFragmentManager((context as AppCompatActivity).supportFragmentManager)
            .setDialog(GeneralTipDialog.newInstance(config))
            .show(context, NoOpDialogListener(), true)
    }

    private class DismissAction() : NoOpTarget() {
        /**
         * This is the success dialog's cancel action: it posts the refresh event without
         * navigating anywhere.
         */
        override fun launch(context: Context) {
            EventBus.getInstance().post(RefreshEvent())
        }
    }

    /**
     * Action when the success button has been pressed.
     */
    private class FeaturedAction : NoOpTarget() {
        /**
         * Unlike DismissAction, this action navigates to the featured page before posting the same
         * refresh event.
         */
        override fun launch(context: Context) {
            // go to featured page
            MainAction().navigate(context, MainActivity.DeepLinkHost.FEATURED)
            EventBus.getInstance().post(RefreshEvent())
        }
    }


    /**
     * This callback never blocks showing and ignores the shown notification.
     */
    private class NoOpDialogListener : DialogLauncher.ShowCallback {
        override fun onShow() {}
        override fun canShow(): Boolean {
            return true
        }
    }

}

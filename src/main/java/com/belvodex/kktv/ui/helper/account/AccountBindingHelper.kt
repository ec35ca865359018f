/*
 * Runs the flow that binds the current app account to an external login: bindAccount starts
 * LoginAction for result 1111, onActivityResult takes the returned token, and bindWithToken sends
 * a BindTask. On success a RecommendationRequest follows, and whichever way that ends, a success
 * dialog offers to open the main screen and posts RefreshEvent. On a bind error the response
 * subtype picks a FailureReason for a failure dialog, or, for a guest whose account already exists
 * or is bound, a tip that leads to AccountIntegrateActivity. The host must set a Callback before
 * starting, hear onSuccess when the token arrives and setLoading(false) when the flow ends, and
 * route onActivityResult here. The context passed in must be an AppCompatActivity, since failure
 * dialogs cast it to reach its fragment manager.
 */
package com.belvodex.kktv.ui.helper.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.belvodex.kktv.R
import com.belvodex.kktv.data.remote.api.account.BindTask
import account.AccountSession
import api.ApiError
import api.HttpRequest
import api2.RecommendationRequest
import eventbus.EventBus
import app.action.LaunchAction
import app.action.LoginAction
import app.action.MainAction
import app.action.NoOpTarget
import app.action.SplashAction
import app.action.UrlAction
import app.alert.AlertConfig
import app.analytics2.AccountTracker
import app.dialog.GeneralTipDialog
import app.dialog2.DialogLauncher
import com.belvodex.kktv.sharelibrary.library.model.User
import events.RefreshEvent
import app.action.EventAction
import com.belvodex.kktv.ui.page.activity.AccountIntegrateActivity
import com.belvodex.kktv.ui.page.activity.MainActivity
import logout.AccountDeleter
import settings.AppSettings

@Suppress("DEPRECATION")
class AccountBindingHelper(private val context: Context) : LifecycleObserver {

    /**
     * The bind request in flight; a new token cancels the previous task before replacing it, and
     * onDestroy cancels it.
     */
    private var bindTask: BindTask? = null
    /**
     * The follow-up request started after a successful bind, kept so it can be cancelled the same
     * way as bindTask.
     */
    private var binder: RecommendationRequest? = null

    /**
     * Nullable, so every notification uses a safe call and is silently skipped if setCallback was
     * never called.
     */
    private var callback: Callback? = null

    /**
     * Only request code 1111 is handled, the one bindAccount passes to LoginAction. A missing or
     * empty "brivalor_id" extra counts as a failure, the same as a cancelled result.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1111) {
            if (resultCode == Activity.RESULT_OK) {
                val token = data?.getStringExtra("brivalor_id") ?: ""
                if (token.isEmpty()) {
                    callback?.setLoading(false)
                    showFailure((context as AppCompatActivity).supportFragmentManager, FailureReason.UNKNOWN)
                } else {
                    // onSuccess only means a token came back; the bind itself has not run yet, and
                    // the end of loading is reported later through setLoading(false).
                    callback?.onSuccess()
                    bindWithToken(context as Activity, token)
                }
            } else {
                callback?.setLoading(false)
                showFailure((context as AppCompatActivity).supportFragmentManager, FailureReason.UNKNOWN)
            }
        }
    }

    /**
     * Throws if AccountSession has no user, because of the non-null assertion below.
     */
    fun showVipBindingTip(fm: FragmentManager) {
        val account = AccountSession.sharedInstance.user!!
        // The tip is only for signed-in users (not GUEST or UNKNOWN) whose brivalorSub is empty.
        if (account.brivalorSub.isNullOrEmpty() && account.role != User.Role.GUEST && account.role != User.Role.UNKNOWN) {
            val vipAction = VipDialogAction()
            val dialogPresenter = DialogLauncher()
            // The 500 ms delay matches the other result dialogs here; only the integrate tip shows
            // with no delay.
            dialogPresenter.setDelay(500)
            dialogPresenter.setFragmentManager(fm)
            dialogPresenter.setDialog(
                GeneralTipDialog.newInstance(
                    AlertConfig().apply {
                        setCancelable(false)
                        setTitle(context.getString(R.string.account_binding_tip_title))
                        setDescription(context.getString(R.string.account_binding_tip_description_vip))
                        setConfirmText(context.getString(R.string.account_binding_tip_btn_positive))
                        setCancelText(context.getString(R.string.tip_ignore))
                        setPositiveAction(vipAction)
                        setCloseOnBack(true)
                    }
                )
            )
            // BindingDialogListener lets this tip show once (the account-binding tip flag).
            dialogPresenter.show(context, BindingDialogListener())
        }
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    /**
     * Below Lollipop, login is never attempted and a failure dialog shows at once; its message
     * then becomes the older-version text chosen in getFailureMessage.
     */
    fun bindAccount(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            showFailure((activity as AppCompatActivity).supportFragmentManager, FailureReason.UNKNOWN)
        } else {
            LoginAction().launchForResult(activity, 1111)
        }
    }

    /**
     * Bind type "kkidbind" or "bind" comes from the remote config flag "use_kkid", read fresh on
     * each call, so a fetched change applies to the next bind.
     */
    private fun bindWithToken(activity: Activity, token: String) {
        if (bindTask != null) {
            bindTask?.cancel()
        }
        val type =
            if (FirebaseRemoteConfig.getInstance().getBoolean("use_kkid")) "kkidbind" else "bind"
        // Listener callbacks use the activity captured here, so the casts inside need an
        // AppCompatActivity as well.
        bindTask = BindTask(token, type).apply {
            setListener(object : HttpRequest.Listener {
                override fun onSuccess() {
                    startBrivalorBinding(activity)
                }

                override fun onError(error: ApiError?) {
                    // Stays true unless a guest is shown the integrate tip, because only that path
                    // keeps the guest session for AccountIntegrateActivity.
                    var loginNeeded = true
                    val fm = (activity as AppCompatActivity).supportFragmentManager
                    if (error != null && error.code == 400) {
                        // For HTTP 400 only, the subtype string of the task's response picks the
                        // reason. Example: subtype "KKIDExists" for a signed-in user gives
                        // KKID_EXISTS, but for a guest it gives the integrate tip with the error
                        // message as user data. An unknown or null subtype falls to UNKNOWN.
                        val code = bindTask?.response?.subtype
                        when (code) {
                            "KKIDTerritoryNotSupport" -> {
                                showFailure(fm, FailureReason.GEO_ILLEGAL)
                            }
                            "KKIDAlreadyBound" -> {
                                if (AccountSession.getInstance().isGuest()) {
                                    loginNeeded = false
                                    showIntegrateTip(fm, error.message)
                                } else {
                                    showFailure(fm, FailureReason.ALREADY_BOUND)
                                }
                            }
                            "KKIDExists" -> {
                                if (AccountSession.getInstance().isGuest()) {
                                    loginNeeded = false
                                    showIntegrateTip(fm, error.message)
                                } else {
                                    showFailure(fm, FailureReason.KKID_EXISTS)
                                }
                            }
                            "KKIDAlreadyVIP" -> {
                                showFailure(fm, FailureReason.ALREADY_VIP)
                            }
                            else -> {
                                showFailure(fm, FailureReason.UNKNOWN)
                            }
                        }
                    } else {
                        showFailure(fm, FailureReason.UNKNOWN)
                    }

                    if (loginNeeded) {
                        // A guest binding an account is a login in progress: it is signed out and
                        // the app starts over from the splash screen.
                        if (AccountSession.getInstance().isGuest()) {
                            AccountDeleter(context).delete(false, AccountTracker.LogoutReason.API_ERROR)
                            SplashAction().launch(context)
                        }
                    }

                    // Runs on each error path, after any dialog or sign-out, so the host can stop
                    // its loading state.
                    callback?.setLoading(false)
                }
            })
        }

        bindTask?.execute()
    }

    /**
     * Builds a single-button dialog, plus a confirm button when getFailureAction returns an
     * action. Example: ALREADY_BOUND gives the generic failed title, the has-bind description, a
     * "got it" button that does nothing, and a "contact us" confirm button that opens
     * CONTACT_US_URL.
     */
    private fun showFailure(fm: FragmentManager, reason: FailureReason) {
        val description = getFailureMessage(reason)
        var btn = context.getString(R.string.got_it)
        var clickAction: LaunchAction = NoOpTarget()
        // ALREADY_VIP is the only reason with its own title, and it turns the single button itself
        // into "contact us" opening CONTACT_US_URL, since getFailureAction gives it no confirm
        // button.
        val title = when (reason) {
            FailureReason.ALREADY_VIP -> {
                btn = context.getString(R.string.contact_us)
                clickAction = UrlAction().setUrl(CONTACT_US_URL)
                R.string.account_binding_failed_already_vip_title
            }
            else -> {
                R.string.account_binding_failed_title
            }
        }
        val builder = AlertConfig().apply {
            setCancelable(false)
            setTitle(context.getString(title))
            setDescription(description)
            setCancelText(btn)
            setNegativeAction(clickAction)
            setCloseOnBack(true)
        }

        val action = getFailureAction(reason)
        if (action != null) {
            builder.setConfirmText(context.getString(R.string.contact_us))
            builder.setPositiveAction(action)
        }
        val d = DialogLauncher()
        d.setDelay(500)
        d.setFragmentManager(fm)
        d.setDialog(
            GeneralTipDialog.newInstance(
                builder
            )
        )
        d.show(context)
    }

    /**
     * Only KKID_EXISTS and ALREADY_BOUND get a second, contact-us button; null means the dialog
     * keeps one button.
     */
    private fun getFailureAction(reason: FailureReason): LaunchAction? {
        return when (reason) {
            FailureReason.KKID_EXISTS,
            FailureReason.ALREADY_BOUND -> UrlAction().setUrl(CONTACT_US_URL)
            else -> null
        }
    }

    /**
     * UNKNOWN is the only reason that reaches the else branch, where the SDK check separates a
     * pre-Lollipop device, rejected by bindAccount, from a real unknown error.
     */
    @Suppress("DEPRECATION")
    private fun getFailureMessage(reason: FailureReason): String {
        return when (reason) {
            FailureReason.KKID_EXISTS -> context.getString(R.string.account_integrate_tip_description)
            FailureReason.ALREADY_BOUND -> context.getString(R.string.account_binding_failed_description_has_bind)
            FailureReason.GEO_ILLEGAL -> context.getString(R.string.account_binding_failed_description_area_illegal)
            FailureReason.ALREADY_VIP -> context.getString(R.string.account_binding_failed_already_vip_description)
            else -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    context.getString(R.string.account_binding_failed_description_older_version)
                } else {
                    context.getString(R.string.account_binding_failed_description_unknown)
                }
            }
        }
    }

    /**
     * Runs after the bind succeeds; both of its outcomes end the same way, so failing here never
     * hides that the bind worked.
     */
    private fun startBrivalorBinding(activity: Activity) {
        val fragmentManager = (activity as AppCompatActivity).supportFragmentManager

        if (binder != null) {
            binder?.cancel()
        }
        binder = RecommendationRequest().apply {
            setListener(object : HttpRequest.Listener {
                override fun onSuccess() {
                    callback?.setLoading(false)
                    showBindSuccess(fragmentManager)
                }

                // An error is deliberately treated like success: loading stops and the success
                // dialog still shows.
                override fun onError(error: ApiError) {
                    callback?.setLoading(false)
                    showBindSuccess(fragmentManager)
                }
            })
        }
        binder?.execute()
    }

    /**
     * Reads the session user after the bind, so type and role reflect the server's answer if the
     * session was updated; a null user throws.
     */
    private fun showBindSuccess(fm: FragmentManager) {
        val isVip = AccountSession.sharedInstance.user!!.type == User.Type.PRIME
        val isPremium = AccountSession.sharedInstance.user!!.role == User.Role.PREMIUM

        val openMain = OpenMainAction()
        val refreshAction = RefreshAccountAction()
        // The web redirect is added only when the user is neither type PRIME nor role PREMIUM; for
        // a PRIME user the dialog keeps just the "go watch" button and the cancel action.
        val willOpenWeb = !isVip && !isPremium
        val webRedirect = if (!willOpenWeb) {
            null
        } else {
            UrlAction().apply { setUrl("https://streaming.example") }
        }
        val builder = AlertConfig().apply {
            setCancelable(false)
            setTitle(context.getString(R.string.account_binding_succeed))
            setDescription(context.getString(R.string.account_binding_succeed_description))
            setCancelText(context.getString(R.string.account_binding_go_watch))
            // Dismissing the dialog still posts RefreshEvent, so the account is refreshed even
            // if the user never taps "go watch".
            setCancelAction(refreshAction)
            setNegativeAction(openMain)
            setCloseOnBack(true)
        }

        if (webRedirect != null) {
            builder.setPositiveAction(webRedirect)
        }

        val d = DialogLauncher()
        d.setDelay(500)
        d.setFragmentManager(fm)
        d.setDialog(
            GeneralTipDialog.newInstance(builder)
        )
        d.show(context)
    }

    /**
     * userData is the bind error's message, passed unchanged to AccountIntegrateActivity through
     * IntegrateAction.
     */
    private fun showIntegrateTip(fm: FragmentManager, userData: String) {
        val d = DialogLauncher()
        d.setDelay(0)
        d.setFragmentManager(fm)
        d.setDialog(
            GeneralTipDialog.newInstance(
                AlertConfig().apply {
                    setCancelable(false)
                    setTitle(context.getString(R.string.account_integrate_tip_title))
                    setDescription(context.getString(R.string.account_integrate_tip_description))
                    setConfirmText(context.getString(R.string.account_integrate_tip_btn))
                    setPositiveAction(IntegrateAction(userData))
                    // Back does not close this tip, so the guest leaves only through the integrate
                    // button, since the error path skipped signing them out.
                    setCloseOnBack(false)
                }
            )
        )
        d.show(context)
    }

    /**
     * Runs only if this helper is added as an observer of the host's lifecycle; it calls cancel on
     * whichever requests were created, and null fields are skipped.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        binder?.cancel()
        bindTask?.cancel()
    }

    /**
     * Positive action of the VIP binding tip; it ignores the context and only posts an EventAction
     * on the event bus for another component to handle.
     */
    class VipDialogAction : NoOpTarget() {
        override fun launch(context: Context) {
            EventBus.getInstance().post(EventAction())
        }
    }

    /**
     * Negative action of the bind-success dialog: it navigates to the featured tab, then posts
     * RefreshEvent so the account data reloads.
     */
    class OpenMainAction : NoOpTarget() {
        override fun launch(context: Context) {
            // MainAction's flags include NEW_TASK, so this starts from whatever context the dialog
            // passes, including a non-activity one.
            MainAction().navigate(context, MainActivity.DeepLinkHost.FEATURED)
            EventBus.getInstance().post(RefreshEvent())
        }
    }

    /**
     * Cancel action of the bind-success dialog, posting the same RefreshEvent as OpenMainAction
     * but without navigating.
     */
    class RefreshAccountAction : NoOpTarget() {
        override fun launch(context: Context) {
            EventBus.getInstance().post(RefreshEvent())
        }
    }

    class IntegrateAction(private val userData: String) : NoOpTarget() {
        override fun launch(context: Context) {
            val intent = Intent(context, AccountIntegrateActivity::class.java)
            intent.putExtra("user_data", userData)
            // A non-activity context starts nothing, because startActivityForResult needs an
            // Activity; onActivityResult in this class does not handle request code 1112.
            if (context is Activity) {
                context.startActivityForResult(intent, 1112)
            }
        }
    }

    /**
     * canShow returns false when AppSettings.getInstance() is null, so the tip also stays hidden
     * when settings are unavailable.
     */
    class BindingDialogListener : DialogLauncher.ShowCallback {
        override fun onShow() {
            // Marks the tip as shown so canShow blocks it from then on.
            AppSettings.getInstance()?.themeSettings?.setAccountBindingTipShown(true)
        }

        override fun canShow(): Boolean {
            val settings = AppSettings.getInstance()
            return settings != null && !settings.themeSettings.isAccountBindingTipShown()
        }
    }

    /**
     * The host's link to the flow: it hears onSuccess when login returns a token, and
     * setLoading(false) when binding fails or the success dialog is about to show.
     */
    interface Callback {
        fun onSuccess()
        fun setLoading(isLoading: Boolean)
    }

    /**
     * CONTACT_US_URL is the target of every "contact us" button in the failure dialogs.
     */
    companion object {
        private const val CONTACT_US_URL = "https://help.example/hc/zh-tw"
    }

    /**
     * UNKNOWN covers a cancelled login, an empty token, a pre-Lollipop device, any non-400 error
     * and unrecognized subtypes; the other four each come from one 400 subtype.
     */
    enum class FailureReason {
        UNKNOWN,
        KKID_EXISTS,
        ALREADY_BOUND,
        GEO_ILLEGAL,
        ALREADY_VIP
    }
}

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
import com.belvodex.kktv.core.common.job.BindingError
import com.belvodex.kktv.core.common.job.BindingJob
import eventbus.EventBus
import com.belvodex.kktv.core.common.session.BindingSession
import com.belvodex.kktv.core.common.job.api.binding.BrivalorBindingJob
import com.belvodex.kktv.component.view.dialog.CommonDialog
import com.belvodex.kktv.component.view.dialog.builder.DialogBuilder
import com.belvodex.kktv.component.action.ClickAction
import com.belvodex.kktv.component.action.ContactUsAction
import com.belvodex.kktv.component.action.DialogAction
import com.belvodex.kktv.component.action.LoginLauncher
import com.belvodex.kktv.component.action.MainNavigator
import com.belvodex.kktv.component.action.RedirectNavigator
import com.belvodex.kktv.sharelibrary.library.model.User
import events.RefreshEvent
import app.action.EventAction
import com.belvodex.kktv.ui.helper.dialog.DialogPresenter
import com.belvodex.kktv.ui.page.activity.AccountIntegrateActivity
import com.belvodex.kktv.ui.page.activity.LoginActivity
import com.belvodex.kktv.ui.page.activity.MainActivity

/**
 * The class expects its context to be an AppCompatActivity: onActivityResult and the error path
 * cast it without checking.
 */
@Suppress("DEPRECATION")
class AccountBindingHelper(private val context: Context) : LifecycleObserver {

    private var bindTask: BindTask? = null
    private var binder: BrivalorBindingJob? = null

    private var callback: Callback? = null

    /**
     * Only request code 1111 is handled, the one bindAccount passes to LoginLauncher. A missing or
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
                    // onSuccess fires as soon as a token comes back, before BindTask has run, so
                    // it only means the login step finished.
                    callback?.onSuccess()
                    bindWithToken(context as Activity, token)
                }
            } else {
                callback?.setLoading(false)
                showFailure((context as AppCompatActivity).supportFragmentManager, FailureReason.UNKNOWN)
            }
        }
    }

    fun showVipBindingTip(fm: FragmentManager) {
        val account = AccountSession.sharedInstance.user!!
        // The tip is only for signed-in users (not GUEST or UNKNOWN) whose brivalorSub is empty.
        if (account.brivalorSub.isEmpty() && account.role != User.Role.GUEST && account.role != User.Role.UNKNOWN) {
            val vipAction = VipDialogAction()
            val dialogPresenter = DialogPresenter()
            dialogPresenter.setDelay(500)
            dialogPresenter.setFragmentManager(fm)
            dialogPresenter.setDialog(
                CommonDialog.newInstance(
                    DialogBuilder().apply {
                        setCancelable(false)
                        setTitle(context.getString(R.string.account_binding_tip_title))
                        setMessage(context.getString(R.string.account_binding_tip_description_vip))
                        setPositiveText(context.getString(R.string.account_binding_tip_btn_positive))
                        setNegativeText(context.getString(R.string.tip_ignore))
                        setPositiveAction(vipAction)
                        setCloseVisible(true)
                    }
                )
            )
            // BindingDialogListener lets this tip show once per BindingSession and not at all when
            // there is no session.
            dialogPresenter.show(context, BindingDialogListener())
        }
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    /**
     * Below Lollipop the login screen is never opened; the user gets the UNKNOWN failure dialog,
     * which getFailureMessage words for older versions.
     */
    fun bindAccount(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            showFailure((activity as AppCompatActivity).supportFragmentManager, FailureReason.UNKNOWN)
        } else {
            LoginLauncher().launch(activity, 1111)
        }
    }

    private fun bindWithToken(activity: Activity, token: String) {
        // Cancel any earlier task so only one bind is in flight; the listener below reads the
        // bindTask field, which must be this task.
        if (bindTask != null) {
            bindTask?.cancel()
        }
        // Remote config picks the bind type. An unset "use_kkid" reads as false, which gives
        // "bind".
        val type =
            if (FirebaseRemoteConfig.getInstance().getBoolean("use_kkid")) "kkidbind" else "bind"
        bindTask = BindTask(token, type).apply {
            setListener(object : BindingJob.Listener {
                override fun onSuccess() {
                    startBrivalorBinding(activity)
                }

                override fun onError(error: BindingError?) {
                    // Every failure except the integrate tip undoes a login in progress. The
                    // integrate path keeps the session so AccountIntegrateActivity can carry on
                    // with it.
                    var loginNeeded = true
                    val fm = (activity as AppCompatActivity).supportFragmentManager
                    // The error code is only inspected on status 400; any other status, or a null
                    // error, gives UNKNOWN.
                    if (error != null && error.statusCode() == 400) {
                        val code = bindTask?.apiError()?.code()
                        when (code) {
                            "KKIDTerritoryNotSupport" -> {
                                showFailure(fm, FailureReason.GEO_ILLEGAL)
                            }
                            "KKIDAlreadyBound" -> {
                                if (AccountSession.getInstance().isLoggingIn()) {
                                    loginNeeded = false
                                    showIntegrateTip(fm, error.body())
                                } else {
                                    showFailure(fm, FailureReason.ALREADY_BOUND)
                                }
                            }
                            "KKIDExists" -> {
                                if (AccountSession.getInstance().isLoggingIn()) {
                                    loginNeeded = false
                                    showIntegrateTip(fm, error.body())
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
                        // This path assumes that a login in progress means the context is a
                        // LoginActivity.
                        if (AccountSession.getInstance().isLoggingIn()) {
                            AccountSession.getInstance().logout()
                            (context as LoginActivity).resetLogin()
                        }
                    }

                    callback?.setLoading(false)
                }
            })
        }

        bindTask?.start()
    }

    /**
     * ALREADY_VIP replaces the "got it" button with contact-us. KKID_EXISTS and ALREADY_BOUND keep
     * "got it" and add contact-us as the positive button.
     */
    private fun showFailure(fm: FragmentManager, reason: FailureReason) {
        val description = getFailureMessage(reason)
        var btn = context.getString(R.string.got_it)
        var clickAction: DialogAction = ClickAction()
        val title = when (reason) {
            FailureReason.ALREADY_VIP -> {
                btn = context.getString(R.string.contact_us)
                clickAction = ContactUsAction()
                R.string.account_binding_failed_already_vip_title
            }
            else -> {
                R.string.account_binding_failed_title
            }
        }
        val builder = DialogBuilder().apply {
            setCancelable(false)
            setTitle(context.getString(title))
            setMessage(description)
            setNegativeText(btn)
            setNegativeAction(clickAction)
            setCloseVisible(true)
        }

        val action = getFailureAction(reason)
        if (action != null) {
            builder.setPositiveText(context.getString(R.string.contact_us))
            builder.setPositiveAction(action)
        }
        val d = DialogPresenter()
        d.setDelay(500)
        d.setFragmentManager(fm)
        d.setDialog(
            CommonDialog.newInstance(
                builder
            )
        )
        d.show(context, DialogPresenter.DefaultListener())
    }

    private fun getFailureAction(reason: FailureReason): DialogAction? {
        return when (reason) {
            FailureReason.KKID_EXISTS,
            FailureReason.ALREADY_BOUND -> ContactUsAction()
            else -> null
        }
    }

    @Suppress("DEPRECATION")
    private fun getFailureMessage(reason: FailureReason): String {
        return when (reason) {
            FailureReason.KKID_EXISTS -> context.getString(R.string.account_integrate_tip_description)
            FailureReason.ALREADY_BOUND -> context.getString(R.string.account_binding_failed_description_has_bind)
            FailureReason.GEO_ILLEGAL -> context.getString(R.string.account_binding_failed_description_area_illegal)
            FailureReason.ALREADY_VIP -> context.getString(R.string.account_binding_failed_already_vip_description)
            else -> {
                // Before Lollipop the only failure that can happen is UNKNOWN from bindAccount, so
                // the older-version text covers that case.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    context.getString(R.string.account_binding_failed_description_older_version)
                } else {
                    context.getString(R.string.account_binding_failed_description_unknown)
                }
            }
        }
    }

    /**
     * This runs only after BindTask succeeds. Cancelling the previous job keeps its listener from
     * showing a second dialog.
     */
    private fun startBrivalorBinding(activity: Activity) {
        val fragmentManager = (activity as AppCompatActivity).supportFragmentManager

        if (binder != null) {
            binder?.cancel()
        }
        binder = BrivalorBindingJob().apply {
            setListener(object : BindingJob.Listener {
                // Both outcomes end in the success dialog, so an error from this job never undoes
                // the bind that BindTask already made.
                override fun onSuccess() {
                    callback?.setLoading(true)
                    showBindSuccess(fragmentManager)
                }

                override fun onError(error: BindingError) {
                    callback?.setLoading(true)
                    showBindSuccess(fragmentManager)
                }
            })
        }
        binder?.start()
    }

    private fun showBindSuccess(fm: FragmentManager) {
        val isVip = AccountSession.sharedInstance.user!!.type == User.Type.PRIME
        val isPremium = AccountSession.sharedInstance.user!!.role == User.Role.PREMIUM

        val openMain = OpenMainAction()
        val refreshAction = RefreshAccountAction()
        // The web redirect is attached only for users who are neither PRIME type nor PREMIUM role.
        val willOpenWeb = !isVip && !isPremium
        val webRedirect = if (!willOpenWeb) {
            null
        } else {
            RedirectNavigator().apply { setUrl("https://streaming.example") }
        }
        val builder = DialogBuilder().apply {
            setCancelable(false)
            setTitle(context.getString(R.string.account_binding_succeed))
            setMessage(context.getString(R.string.account_binding_succeed_description))
            setNegativeText(context.getString(R.string.account_binding_go_watch))
            // Dismissing the dialog still posts RefreshEvent, so the account is refreshed even
            // if the user never taps "go watch".
            setDismissAction(refreshAction)
            setNegativeAction(openMain)
            setCloseVisible(true)
        }

        if (webRedirect != null) {
            builder.setPositiveAction(webRedirect)
        }

        val d = DialogPresenter()
        d.setDelay(500)
        d.setFragmentManager(fm)
        d.setDialog(
            CommonDialog.newInstance(builder)
        )
        d.show(context, DialogPresenter.DefaultListener())
    }

    private fun showIntegrateTip(fm: FragmentManager, userData: String) {
        val d = DialogPresenter()
        // No delay here, unlike the other dialogs, because the login has just been left open.
        d.setDelay(0)
        d.setFragmentManager(fm)
        d.setDialog(
            CommonDialog.newInstance(
                DialogBuilder().apply {
                    // It cannot be cancelled and has no close button, so the positive action is
                    // the only way out.
                    setCancelable(false)
                    setTitle(context.getString(R.string.account_integrate_tip_title))
                    setMessage(context.getString(R.string.account_integrate_tip_description))
                    setPositiveText(context.getString(R.string.account_integrate_tip_btn))
                    setPositiveAction(IntegrateAction(userData))
                    setCloseVisible(false)
                }
            )
        )
        d.show(context, DialogPresenter.DefaultListener())
    }

    /**
     * Stops both jobs when the observed lifecycle ends. This only happens if the helper has been
     * added as an observer.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        binder?.cancel()
        bindTask?.cancel()
    }

    class VipDialogAction : ClickAction() {
        override fun onClick(context: Context) {
            EventBus.getInstance().post(EventAction())
        }
    }

    class OpenMainAction : ClickAction() {
        override fun onClick(context: Context) {
            MainNavigator().apply {
                // NEW_TASK lets this start from whatever context the dialog passes, including a
                // non-activity one.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                start(context, MainActivity.Page.FEATURE)
            }
            EventBus.getInstance().post(RefreshEvent())
        }
    }

    class RefreshAccountAction : ClickAction() {
        override fun onClick(context: Context) {
            EventBus.getInstance().post(RefreshEvent())
        }
    }

    class IntegrateAction(private val userData: String) : ClickAction() {
        override fun onClick(context: Context) {
            val intent = Intent(context, AccountIntegrateActivity::class.java)
            intent.putExtra("user_data", userData)
            // A non-activity context cannot start for a result, so the tap does nothing there.
            // Code 1112 is not handled by onActivityResult in this class.
            if (context is Activity) {
                context.startActivityForResult(intent, 1112)
            }
        }
    }

    class BindingDialogListener : DialogPresenter.Listener {
        override fun onShown() {
            // Marks the tip as shown so canShow blocks it for the rest of the session.
            BindingSession.getInstance()?.bindingTip()?.setShown(true)
        }

        override fun canShow(): Boolean {
            val session = BindingSession.getInstance()
            return session != null && session.bindingTip() != null && !session.bindingTip()!!.isShown()
        }
    }

    interface Callback {
        fun onSuccess()
        fun setLoading(isLoading: Boolean)
    }

    enum class FailureReason {
        UNKNOWN,
        KKID_EXISTS,
        ALREADY_BOUND,
        GEO_ILLEGAL,
        ALREADY_VIP
    }
}

/*
 * Base page that ties each screen to the account session. On loadData it compares the current user
 * with the role, type and id captured at the last pause and, depending on that and on network
 * state, runs a login check, resumes a pending purchase for an expired account, or reloads content
 * and reconnects the shared session controller. Companion state is shared by all pages: the
 * session controller, the FCM token fetched in onCreate, and a count of started pages that lets
 * onStart detect a return from the background so the token can be verified. Event bus listeners
 * are registered in onResume and removed in onPause.
 */
package com.belvodex.kktv.ui.page.activity

import account.AccountSession
import app.action.EventAction
import app.action.LoginAction
import app.action.MainAction
import app.action.PaymentAction
import app.action.SplashAction
import app.ads.AdHelper
import app.analytics2.AccountTracker
import app.analytics2.CallToSigningEvent
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewStub
import androidx.fragment.app.Fragment
import api.ApiError
import api.HttpRequest
import api2.RecommendationRequest
import appupdate.AppUpdateTracker
import app.billing.PurchaseTracker
import eventbus.EventBus
import com.android.billingclient.api.Purchase
import com.facebook.bolts.AppLinks
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.User
import com.belvodex.kktv.ui.helper.DisconnectionUIHelper
import app.base.AppBase
import event.CloseEvent
import event.PromptEvent
import event.RouteEvent
import experiment.RecommendationExperiment
import experiment.RewardedAdExperiment
import app.features.LoginHistoryStore
import logout.AccountDeleter
import app.media.SessionController
import app.media.TokenVerifier
import network.NetworkStatusHelper
import app.playback3.EpisodeCompletionTracker
import product.PurchaseVerifier
import account.flow.SignInPresenter
import app.pip.AppStartup
import app.childlock.BackButtonStub
import app.ui3.StubViewHolder
import app.util.DeviceIdProvider
import app.util.Logger

abstract class PageActivity : BaseActivity() {

    private var disconnectionHelper: DisconnectionUIHelper? = null
    private var authHelper: SignInPresenter? = null
    private var refreshChecker: TokenVerifier? = null

    /**
     * Snapshot of the user taken at construction and refreshed in onPause; loadData compares
     * against it to decide whether the page's data must be reloaded. Missing values fall back to
     * UNKNOWN or an empty id.
     */
    private var cachedRole = AccountSession.sharedInstance.user?.role ?: User.Role.UNKNOWN
    private var cachedType = AccountSession.sharedInstance.user?.type ?: User.Type.UNKNOWN
    private var cachedUserId = AccountSession.sharedInstance.user?.id ?: ""
    private var errorLayout: StubViewHolder? = null


    /**
     * Read in onStart before the start counter is incremented, so it is true only when a token
     * exists and no other page is counted as started, e.g. when the app comes back from the
     * background (count 0), but not after a rotation, which keeps the count at 1.
     */
    protected open val isLoggedInAndIdle: Boolean
        get() = AccountSession.sharedInstance.token.isNotEmpty() && sActiveStartCount == 0

    override fun navigateToMain() {
        MainAction().launch(this)
    }

    override fun onSessionExpired() {
        AccountDeleter(this).delete(false, AccountTracker.LogoutReason.TOKEN_EXPIRATION)
        SplashAction().launch(this)
    }

    override fun initServices() {
        super.initServices()

        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // Defaults are set first so applyRemoteConfig has fallback values if the fetch fails;
        // fetch(1L) allows a network fetch once cached values are older than one second.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        remoteConfig.fetch(1L)
            .addOnCompleteListener { task -> applyRemoteConfig(remoteConfig, task) }

        // Android id, else the device id
        val sTV = DeviceIdProvider.getInstance()?.androidId ?: DeviceIdProvider.getInstance()?.deviceId ?: ""
        // The controller is held in the companion, so each call replaces the one shared by all
        // pages; it connects only after openSession succeeds, passing the device id and whatever
        // FCM token has arrived so far, which may still be empty.
        sessionManager = SessionController()
        sessionManager!!.openSession(object : HttpRequest.Listener {
            override fun onSuccess() {
                sessionManager?.connect(sTV, getFcmToken())
            }
            override fun onError(error: ApiError) {}
        })
    }

    override fun showErrorView() {
        // Does nothing until onPostCreate has created errorLayout.
        errorLayout?.bind(this, this)
    }

    override fun hideErrorView() {
        super.hideErrorView()
        disconnectionHelper?.clearDisconnected()
        errorLayout?.hide()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results are forwarded to every added fragment, so fragments that started requests
        // through this activity also receive them.
        forEachAddedFragment { it.onActivityResult(requestCode, resultCode, data) }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        if (AppBase.activityCount <= 1) {
            navigatingBack = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppLinks.getAppLinkData(this.intent)?.getString("target_url")?.let {
            AppUpdateTracker.getInstance().track(Uri.parse(it))
        }

        // The token arrives asynchronously and is stored in the companion, so initServices or
        // loadData may run first and use an empty token.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task -> onFcmTokenReceived(task) }

        refreshChecker = TokenVerifier()

        // Restored here and saved in onSaveInstanceState, so both helpers keep their state when
        // the activity is recreated.
        AdHelper.restoreState(savedInstanceState)
        AppStartup.restoreState(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        intent?.let { newIntent ->
            if (newIntent.data != null) {
                val data = newIntent.data
                val ktmId = data?.getQueryParameter("ktm_id")

                val user = AccountSession.sharedInstance.user
                // Only intents that carry data update the user; a missing or blank ktm_id stores
                // an empty string, and nothing changes when there is no user.
                user?.ktmId = if (ktmId.isNullOrBlank()) "" else ktmId
            }
        }
    }

    override fun onPause() {
        super.onPause()

        EventBus.instance.unregister(mPageEventListener)

        EventBus.instance.unregister(mExitEventListener)

        // Refreshed on every pause so the next loadData can detect an account change made while
        // this page was in the background.
        val user = AccountSession.sharedInstance.user
        cachedRole = user?.role ?: User.Role.UNKNOWN
        cachedType = user?.type ?: User.Type.UNKNOWN
        cachedUserId = user?.id ?: ""

        // Both are unsubscribed even though PromptEvent is only subscribed when
        // shouldObserveErrors returns true.
        EventBus.instance.unsubscribe(PromptEvent::class.java, mErrorEventHandler)
        EventBus.instance.unsubscribe(RouteEvent::class.java, mErrorEventHandler)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        val stub = findViewById<ViewStub>(R.id.stub_layout_error)
        // Wraps the error ViewStub; the ids set here tell the holder which views to use for the
        // list, the error text and the retry action.
        errorLayout = BackButtonStub(stub).apply {
            setViewId(R.id.text_offline_list)
            setTextResId(R.id.text_error)
            setActionResId(R.id.text_retry)
        }

        disconnectionHelper = DisconnectionUIHelper(findViewById(R.id.layout_disconnect))
        // Registered as a lifecycle observer; onNetworkChanged forwards connection state to it.
        lifecycle.addObserver(disconnectionHelper!!)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Same forwarding as onActivityResult, for permission results.
        forEachAddedFragment { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
    }

    override fun onResume() {
        super.onResume()

        EventBus.instance.register(mPageEventListener)

        EventBus.instance.register(mExitEventListener)

        // Subclasses can turn off PromptEvent handling through shouldObserveErrors; RouteEvent is
        // always subscribed.
        if (shouldObserveErrors()) {
            EventBus.instance.subscribe(PromptEvent::class.java, mErrorEventHandler)
        }
        EventBus.instance.subscribe(RouteEvent::class.java, mErrorEventHandler)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        AdHelper.saveState(outState)
        AppStartup.saveState(outState)
    }

    override fun onStart() {
        super.onStart()

        if (isLoggedInAndIdle) {
            refreshChecker?.verifyToken(mRetryCallback)
        }

        // A start that follows a configuration-change stop is not counted, because that stop did
        // not decrement. For example, when one page is rotated, onStop keeps the count at 1 and
        // sets the flag, and the new instance's onStart skips the increment and clears the flag.
        if (!sIsChangingConfigurations) {
            sActiveStartCount++
        }
        sIsChangingConfigurations = false
    }

    override fun onStop() {
        super.onStop()

        // The flag is static so that the recreated instance's onStart can see it.
        sIsChangingConfigurations = isChangingConfigurations

        if (!sIsChangingConfigurations) {
            sActiveStartCount--
        }
    }

    override fun onNetworkChanged(subscribe: Boolean) {
        super.onNetworkChanged(subscribe)
        disconnectionHelper?.setDisconnected(subscribe)
    }

    override fun loadData() {
        // A new presenter is created on each loadData. Its success callback sends a guest who has
        // login history and did not log out manually to the login page; otherwise it continues
        // with the pending purchase check.
        authHelper = SignInPresenter(this).apply {
            setCallback(object : SignInPresenter.SignInCallback {
                override fun onFailure(error: ApiError) {
                    this@PageActivity.onLoadError(error)
                }

                override fun onSuccess() {
                    val loginHistoryStore = LoginHistoryStore(this@PageActivity)
                    if (AccountSession.sharedInstance.user?.role == User.Role.GUEST
                            && loginHistoryStore.hasHistory
                            && !loginHistoryStore.hasBeenLoggedOutManually) {
                        val params = CallToSigningEvent().withButtonPosition(CallToSigningEvent.CallToSigningButton.IMPROPER_LOGOUT_HANDLING)
                        LoginAction().addCallback(params).launch(this@PageActivity)
                    } else {
                        checkExpiredPurchase()
                    }
                }
            })
        }
        val user = AccountSession.sharedInstance.user
        val role = user?.role
        val type = user?.type
        val userId = user?.id
        val ktmId = user?.ktmId ?: ""

        AccountTracker(this).trackKtmId(ktmId)
        if (NetworkStatusHelper.getInstance().isOnline) {
            // An unknown role while online starts a login check instead of loading; loading then
            // continues from the presenter's callback.
            if (role == User.Role.UNKNOWN && shouldShowLoginPrompt()) {
                authHelper!!.checkLogin()
                return
            }

            // For the same user as at the last pause, only the purchase check runs, and it ends in
            // super.loadData unless a purchase is resumed. For a different user, the error view is
            // cleared, the page reloads and the session reconnects with the current FCM token.
            if (role == cachedRole
                    && type == cachedType
                    && userId == cachedUserId) {
                checkExpiredPurchase()
            } else {
                hideErrorView()
                super.loadData()

                // Android id, else the device id
                val sTV = DeviceIdProvider.getInstance()?.androidId ?: DeviceIdProvider.getInstance()?.deviceId ?: ""
                sessionManager?.connect(sTV, fcmToken)
            }

        } else {
            // When offline, the page loads through the base class without login or purchase
            // checks.
            super.loadData()
        }
    }

    protected open fun shouldObserveErrors() = true

    protected fun onLoadError(error: ApiError) {}

    protected fun redirectToLogin() = SignInPresenter(this).checkLogin()

    protected open fun shouldShowLoginPrompt(): Boolean {
        return true
    }

    private fun checkExpiredPurchase() {

        val purchaseToResume = PurchaseTracker(this,
                AccountSession.sharedInstance.user?.id).getPendingPurchase()

        // Resuming needs all three conditions: a stored pending purchase for this user id, an
        // EXPIRED role, and at most one open activity; otherwise the page loads normally.
        if (purchaseToResume != null && (AccountSession.sharedInstance.user?.role
                        == User.Role.EXPIRED) && AppBase.activityCount <= 1) {
            launchPurchaseFlow(purchaseToResume)
        } else {
            super.loadData()
        }
    }

    private fun launchPurchaseFlow(purchaseToResume: Purchase) {
        val verifier = PurchaseVerifier(purchaseToResume)
        // Success clears the stored purchase and continues with restorePurchases; an error falls
        // back to a normal load and leaves the pending purchase stored.
        verifier.setListener(object : HttpRequest.Listener {
            override fun onSuccess() {
                PurchaseTracker(this@PageActivity,
                        AccountSession.sharedInstance.user?.id).clearPendingPurchase()
                restorePurchases()
            }

            override fun onError(error: ApiError) {
                super@PageActivity.loadData()
            }
        })
        verifier.execute()
    }

    /**
     * Runs the request, then loads the page whatever the result.
     */
    private fun restorePurchases() {
        val request = RecommendationRequest()

        request.setListener(object : HttpRequest.Listener {
            override fun onSuccess() = super@PageActivity.loadData()

            override fun onError(error: ApiError) = super@PageActivity.loadData()
        })
        request.execute()
    }

    private fun forEachAddedFragment(action: (Fragment) -> Unit) {
        // Null or unadded fragments are skipped, and an IllegalStateException from one fragment is
        // swallowed so the remaining fragments still get the call.
        supportFragmentManager.fragments?.forEach {
            if (it != null && it.isAdded) {
                try {
                    action(it)
                } catch (ex: IllegalStateException) {
                }
            }
        }
    }

    companion object {

        private var sessionManager: SessionController? = null

        private var fcmToken = ""

        private var navigatingBack = false

        fun getFcmToken(): String {
            return fcmToken
        }
        fun setNavigatingBack(navigating: Boolean) {
            navigatingBack = navigating
        }

        private fun applyRemoteConfig(remoteConfig: FirebaseRemoteConfig, task: Task<*>) {
            // Activation runs even when the fetch task failed, so the defaults or the previously
            // fetched values become active before the flags below are read.
            remoteConfig.activate()

            val performanceEnabled = FirebaseRemoteConfig.getInstance()
                    .getBoolean("enable_performance_tracing")
            FirebasePerformance.getInstance().isPerformanceCollectionEnabled = performanceEnabled
            RecommendationExperiment.TitleRecommendationExperimentTracker().trackExperiment()
            RewardedAdExperiment.RewardedAdTrackedExperimentTracker().trackExperiment()
        }

        // Started pages, not counting restarts caused by configuration changes
        private var sActiveStartCount: Int = 0
        /**
         * Records whether the most recent onStop was part of a configuration change; the next
         * onStart clears it.
         */
        private var sIsChangingConfigurations: Boolean = false

        private fun handleErrorEvent(activity: PageActivity, o: Any) {
            if (o is PromptEvent) {
                EpisodeCompletionTracker(activity).showPrompt(o.payload)
            } else if (o is RouteEvent) {

            }
        }

        private fun onFcmTokenReceived(task: Task<*>) {
            // A failed task leaves the previous token in place.
            if (!task.isSuccessful) {
                return
            }

            fcmToken = (task.result as InstanceIdResult).token
            // Only a non-empty token is reported to AccountTracker; the debug log is written
            // either way.
            if (fcmToken.isNotEmpty()) {
                AccountTracker().trackFcmToken(fcmToken)
            }
            Logger.debug("FCM token:$fcmToken")
        }

    }

    /**
     * Opens the payment page for [EventAction] events
     */
    private val mPageEventListener = object : EventBus.EventListener {
        override fun onEvent(eventData: Any) {
            (eventData as? EventAction)?.apply {
                // The event's type becomes the payment type of the payment page that is launched.
                PaymentAction().setPaymentType(eventType).launch(this@PageActivity)
            }
        }
    }

    /**
     * Closes the page on [CloseEvent]
     */
    private val mExitEventListener = object : EventBus.EventListener {
        override fun onEvent(eventData: Any) {
            if (eventData is CloseEvent) {
                finish()
            }
        }
    }

    /**
     * Handles [PromptEvent] and [RouteEvent]
     */
    private val mErrorEventHandler = EventBus.EventListener { o -> handleErrorEvent(this@PageActivity, o) }

    /**
     * Passed to TokenVerifier from onStart. An expired token leads to a login check only while
     * online, and does nothing if loadData has not yet created authHelper.
     */
    private val mRetryCallback = object : TokenVerifier.VerifyCallback {
        override fun onTokenExpired() {
            if (NetworkStatusHelper.getInstance().isOnline) {
                authHelper?.checkLogin()
            }
        }
    }
}

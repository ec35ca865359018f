/*
 * Drives start-up sign-in. checkLogin refreshes a stored token, or runs a fresh sign-in request
 * when none is stored. A successful refresh, or an auth map handed to sendAuth, continues into
 * onSignInSuccess. That method must load recommendations before the user is marked logged in and
 * tracked. Outcomes reach the SignInCallback held by ListenerHolder or relaunch the splash screen.
 * Offline failures are retried after a random delay, and both requests draw on one shared retry
 * counter. Auth errors while online delete the local account.
 */
package account.flow

import account.AccountSession
import android.app.Activity
import api.ApiError
import api.HttpRequest
import api.request.RefreshTokenRequest
import api.request.SignInType
import api2.RecommendationRequest
import api2.SignInRequest
import app.action.SplashAction
import app.analytics2.AccountTracker
import app.features.LoginHistoryStore
import app.util.DeviceIdProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import network.NetworkStatusHelper
import errors.ErrorPolicy
import settings.AppSettings
import logout.AccountDeleter
import java.util.Random
import org.json.JSONObject
import app.util.DelayHandler
import listener.ListenerHolder

class SignInPresenter(private val activity: Activity) : ListenerHolder<SignInPresenter.SignInCallback>() {

    private val handler: DelayHandler = DelayHandler(activity)
    /**
     * Shared by checkLogin and AuthRetryListener and never reset here. Starting at 3, the first
     * two offline failures schedule a retry and the third gives up, which allows at most three
     * attempts across both flows.
     */
    private var retryCount = 3
    /**
     * Kept so AuthRetryListener can read the failed request's response when classifying an error;
     * each startAuthFlow call replaces it.
     */
    private var request: SignInRequest? = null

    private fun startAuthFlow() {
        DeviceIdProvider.getInstance()?.deviceId
        val tracker = AccountTracker(activity)
        request = SignInRequest()
        // This listener's onSuccess reports straight to the callback and does not call
        // onSignInSuccess, so this path skips the recommendation load and the login tracking.
        request!!.setListener(AuthRetryListener(tracker, this))
        request!!.execute()
    }

    private fun postDelayed(runnable: Runnable) {
        val random = Random()
        // nextInt(5000) yields 0 to 4999, so the delay ranges from 1000 to 5999 ms; for example, a
        // draw of 2345 waits 3345 ms.
        val delay = (random.nextInt(5000) + 1000).toLong()
        handler.postDelayed({ runnable.run() }, delay)
    }

    fun sendAuth(mapAuth: Map<*, *>) {
        val session = AccountSession.getSharedInstance()
        // Nests the map under an "auth" key before handing it to the session, then continues
        // exactly as a successful token refresh does.
        val `object` = JSONObject()
        `object`.put("auth", JSONObject(mapAuth))
        session.loadAuth(`object`)
        onSignInSuccess()
    }

    fun checkLogin() {
        val settings = AppSettings.getInstance()!!
        // An empty stored refresh token means there is no previous session, so a fresh sign-in
        // runs instead.
        if (settings.accountPreferences.refreshToken.isNotEmpty()) {
            val refreshTokenRequest = RefreshTokenRequest()
            refreshTokenRequest.setListener(object : HttpRequest.Listener {
                override fun onSuccess() {
                    onSignInSuccess()
                }

                override fun onError(error: ApiError) {
                    val networkStatusHelper = NetworkStatusHelper.getInstance()
                    if (networkStatusHelper.isOnline) {
                        val errorPolicy = ErrorPolicy()
                        // Online errors end the flow. An auth error deletes the account, and any
                        // other error clears the refresh token, which sends the next checkLogin
                        // down the fresh sign-in branch. Both cases relaunch the splash screen.
                        if (errorPolicy.isAuthError(error, refreshTokenRequest.response)) {
                            AccountDeleter(activity).delete(false, AccountTracker.LogoutReason.API_ERROR)
                            SplashAction().launch(activity)
                        } else {
                            AppSettings.getInstance()!!.accountPreferences.setRefreshToken("")
                            SplashAction().launch(activity)
                        }
                    } else {
                        // Offline example: with retryCount at 3 this drops it to 2, and the whole
                        // checkLogin reruns after 1 to 6 seconds; once it reaches 0, the token is
                        // cleared and the splash screen relaunches.
                        retryCount--
                        if (retryCount > 0) {
                            postDelayed { checkLogin() }
                        } else {
                            AppSettings.getInstance()!!.accountPreferences.setRefreshToken("")
                            SplashAction().launch(activity)
                        }
                    }
                }
            })
            refreshTokenRequest.execute()
        } else {
            startAuthFlow()
        }
    }

    fun onSignInSuccess() {
        val recommendationRequest = RecommendationRequest()
        recommendationRequest.setListener(object : HttpRequest.Listener {
            override fun onSuccess() {
                // Login state, analytics and the Crashlytics user id are set only after
                // recommendations load; a missing user sets an empty id.
                AppSettings.getInstance()!!.themeSettings.isLoggedIn = true
                val tracker = AccountTracker(activity)
                tracker.trackDeviceInfo()
                tracker.trackSignUp(SignInType.SIGN_IN)
                LoginHistoryStore(activity).recordLogin()
                val instance = FirebaseCrashlytics.getInstance()
                val user = AccountSession.getSharedInstance().user
                instance.setUserId(user?.id ?: "")
                // The callback can be null, in which case the result is dropped silently.
                listener?.onSuccess()
            }

            override fun onError(error: ApiError) {
                val networkStatusHelper = NetworkStatusHelper.getInstance()
                // Unlike checkLogin, an offline failure here is not retried and goes straight to
                // onFailure.
                if (networkStatusHelper.isOnline) {
                    val errorPolicy = ErrorPolicy()
                    if (errorPolicy.isAuthError(error, recommendationRequest.response)) {
                        AccountDeleter(activity).delete(false, AccountTracker.LogoutReason.API_ERROR)
                        SplashAction().launch(activity)
                    } else {
                        listener?.onFailure(error)
                    }
                } else {
                    listener?.onFailure(error)
                }
            }
        })
        recommendationRequest.execute()
    }

    interface SignInCallback {
        fun onSuccess()
        fun onFailure(error: ApiError)
    }

    /**
     * This is a nested class rather than an inner one, so it reaches the presenter's private state
     * through the explicit reference. Its error handling mirrors checkLogin, except that non-auth
     * online errors and exhausted retries call onFailure instead of clearing the token.
     */
    class AuthRetryListener(private val tracker: AccountTracker, private val presenter: SignInPresenter) : HttpRequest.Listener {
        override fun onSuccess() {
            tracker.trackSigningDuration()
            val listener: SignInCallback? = presenter.listener
            listener?.onSuccess()
        }

        override fun onError(error: ApiError) {
            val networkStatusHelper = NetworkStatusHelper.getInstance()
            if (networkStatusHelper.isOnline) {
                val errorPolicy = ErrorPolicy()
                // request was assigned in startAuthFlow before this listener's request executed,
                // and its response feeds the auth-error check.
                if (errorPolicy.isAuthError(error, presenter.request!!.response)) {
                    AccountDeleter(presenter.activity).delete(false, AccountTracker.LogoutReason.API_ERROR)
                    SplashAction().launch(presenter.activity)
                } else {
                    val listener: SignInCallback? = presenter.listener
                    listener?.onFailure(error)
                }
            } else {
                presenter.retryCount--
                if (presenter.retryCount > 0) {
                    // Each retry builds a new request and listener through startAuthFlow, while
                    // the shared counter keeps decreasing.
                    presenter.postDelayed { presenter.startAuthFlow() }
                } else {
                    val listener: SignInCallback? = presenter.listener
                    listener?.onFailure(error)
                }
            }
        }
    }
}

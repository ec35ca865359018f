package app.analytics2

import android.content.Context
import android.os.Build
import analytics.AnalyticsTracker
import analytics.AnalyticsTracker.Action2
import analytics.AppSessionReporter
import account.AccountSession
import api.request.SignInType
import app.analytics.AmplitudeTracker
import app.analytics.AppsFlyerTracker
import app.analytics.DeferredTracker
import app.analytics.FacebookTracker
import app.analytics.FirebaseTracker
import app.api.ClientInfo
import app.util.DeviceIdProvider
import app.util.TimeFormatter
import com.belvodex.kktv.sharelibrary.library.model.User

/**
 * Without a context, no trackers are added here and trackDeviceInfo never reports the app session.
 */
class AccountTracker(private val context: Context? = null) : AnalyticsTracker() {

    private var signingStartTime: Long = 0

    init {
        if (context != null) {
            addTracker(AppsFlyerTracker(context))
            addTracker(FacebookTracker(context))
            addTracker(FirebaseTracker(context))
        }
    }

    private class LoginEvent(
        private val status: SignInType,
        private val owner: AccountTracker,
        private val source: String
    ) : Action2 {
        override fun track(
            tracker: app.analytics.AnalyticsTracker,
            property: LinkedHashMap<String, Any?>
        ) {
            // Every status except SIGN_UP counts as a login.
            if (status != SignInType.SIGN_UP) {
                tracker.incrementUserProperty("total times logged in", 1)
                tracker.incrementUserProperty("total times logged in on Android", 1)
            }

            tracker.setUserProperties(owner.buildAccountProperties(status, source))
            // Amplitude receives only the login counters and account properties above; it never
            // gets the signup or login event or the arm call below.
            if (tracker is AmplitudeTracker) {
                return
            }

            // A deferred tracker is armed before this path's signup or login event is tracked, and
            // only for trackers that get the event.
            if (tracker is DeferredTracker) {
                tracker.arm()
            }

            if (status == SignInType.SIGN_UP) {
                // KKID and BRIVALOR share the BRIVALOR event. Any other or null provider falls to the
                // KKTV event.
                val eventName = when (AccountSession.sharedInstance.loginProvider) {
                    AccountSession.LoginProvider.FACEBOOK -> "Account Signed Up Via Facebook"
                    AccountSession.LoginProvider.KKID, AccountSession.LoginProvider.BRIVALOR -> "Account Signed Up Via BRIVALOR"
                    else -> "Account Signed Up via KKTV"
                }

                tracker.trackEvent(eventName, property)
            } else if (status == SignInType.SIGN_IN) {
                // Guests still get the counters and account properties but never the "Account
                // Logged In" event.
                if (!AccountSession.sharedInstance.isGuest()) {
                    tracker.trackEvent("Account Logged In", property)
                }
            }
        }
    }

    private class GuestModeEvent : Action2 {
        override fun track(tracker: app.analytics.AnalyticsTracker, property: LinkedHashMap<String, Any?>) {
            val prop = LinkedHashMap<String, Any?>()
            prop["account current membership"] = "guest"
            prop["account in guest mode"] = "true"
            tracker.setUserProperties(prop)
        }
    }

    private class LogoutEvent : Action2 {
        override fun track(tracker: app.analytics.AnalyticsTracker, property: LinkedHashMap<String, Any?>) {
            tracker.trackEvent("Account Logged Out", property)
        }
    }

    private class FcmTokenEvent(private val token: String) : Action2 {
        override fun track(tracker: app.analytics.AnalyticsTracker, property: LinkedHashMap<String, Any?>) {
            val prop = LinkedHashMap<String, Any?>().apply {
                put("FCM token on Android", token)
            }

            tracker.setUserProperties(prop)
        }
    }

    private class DeviceInfoEvent(private val deviceId: String?) : Action2 {
        override fun track(tracker: app.analytics.AnalyticsTracker, property: LinkedHashMap<String, Any?>) {
            // The user id is null for a signed-out session. It is passed alongside the device id,
            // which may also be null.
            with(AccountSession.sharedInstance) {
                tracker.setUserId(user?.id, deviceId)
            }

            val prop = LinkedHashMap<String, Any?>().apply {
                put("manufacturer", Build.MANUFACTURER)
                put("model", Build.MODEL)
            }

            tracker.setUserProperties(prop)
        }
    }

    private class KtmIdEvent(private val ktmId: String) : Action2 {
        override fun track(tracker: app.analytics.AnalyticsTracker, property: LinkedHashMap<String, Any?>) {
            val prop = LinkedHashMap<String, Any?>().apply {
                put("ktm_id", ktmId)
            }

            tracker.setUserProperties(prop)
        }
    }

    fun trackSignUp(status: SignInType) {
        val action = LoginEvent(status, this, "account signed up type")
        val props = loginSourceProperty(AccountSession.sharedInstance.loginProvider, "account signed up type")
        // Whole seconds, truncated by integer division: 2999 ms gives 2.
        props["signing process duration"] = (System.currentTimeMillis() - signingStartTime) / 1000
        props["account user id"] = AccountSession.sharedInstance.user?.id
        dispatch(action, props)
    }

    /**
     * This marks the user as a guest and passes the seconds elapsed since signingStartTime as the
     * event property.
     */
    fun trackSigningDuration() {
        val action = GuestModeEvent()
        dispatch(action, LinkedHashMap<String, Any?>().apply {
            put("signing process duration", (System.currentTimeMillis() - signingStartTime) / 1000)
        })
    }

    fun trackLogout(reason: LogoutReason) {
        val action = LogoutEvent()
        dispatch(action, LinkedHashMap())
    }

    fun trackFcmToken(token: String) {
        val action = FcmTokenEvent(token)
        dispatch(action, LinkedHashMap())
    }


    /**
     * Reports the device info; the app session is reported only once per process.
     */
    fun trackDeviceInfo() {
        val deviceId = DeviceIdProvider.getInstance()?.deviceId
        val action = DeviceInfoEvent(deviceId)
        dispatch(action, LinkedHashMap())

        // The flag lives in the companion object, so it is shared by every AccountTracker and the
        // session is reported at most once per process. It is set before reporting, so a failing
        // report is not retried.
        if (!sessionReported && context != null) {
            sessionReported = true

            AppSessionReporter().report(context)
        }
    }

    fun trackKtmId(ktmId: String) {
        val action = KtmIdEvent(ktmId)
        dispatch(action, LinkedHashMap())
    }

    fun trackTermsAgreed() {
        val action = TermsAgreedEvent()
        dispatch(action, LinkedHashMap())
    }

    /**
     * The current login provider wins. When it is null or another value, the user's origin
     * decides, and with no user the value is "kktv".
     */
    private fun loginSourceProperty(loginProvider: AccountSession.LoginProvider?, key: String): LinkedHashMap<String, Any?> {
        return LinkedHashMap<String, Any?>().apply {
            put(key, run {
                when (loginProvider) {
                    AccountSession.LoginProvider.FACEBOOK -> "facebook"
                    AccountSession.LoginProvider.KKID, AccountSession.LoginProvider.BRIVALOR -> "brivalor"
                    else -> when (AccountSession.sharedInstance.user?.from) {
                        User.From.FACEBOOK -> "facebook"
                        User.From.BRIVALOR_FREE, User.From.BRIVALOR_PREMIUM -> "brivalor"
                        else -> "kktv"
                    }
                }
            })
        }
    }

    private fun buildAccountProperties(signInType: SignInType, source: String): LinkedHashMap<String, Any?> {
        val props = loginSourceProperty(AccountSession.sharedInstance.loginProvider, source)

        // A signup records the date from server time instead of the user id. Every other status
        // records the user id.
        if (signInType != SignInType.SIGN_UP) {
            props["account user id"] = AccountSession.sharedInstance.user?.id
        } else {
            props["account signed up date"] = TimeFormatter.formatDate(ClientInfo.getInstance().serverTime, "yyyy-MM-dd")
        }

        // The keys here must match those in GuestModeEvent so that a login overwrites the guest
        // values. For example, "account in guest mode" goes from "true" to "false".
        props["account in guest mode"] = "false"
        props["account phone number"] = AccountSession.sharedInstance.user?.phone
        props["account fb id"] = AccountSession.sharedInstance.user?.fbID
        props["account brivalor sub"] = AccountSession.sharedInstance.user?.brivalorSub
        // With no user, the role is null and membership falls to "guest". The other user fields
        // are then null.
        props["account current membership"] = run {
            when (AccountSession.sharedInstance.user?.role) {
                User.Role.FREE_TRIAL -> {
                    if (AccountSession.sharedInstance.user?.type == User.Type.PRIME) {
                        "brivalor prime trial"
                    } else {
                        "free trial"
                    }
                }
                User.Role.EXPIRED -> {
                    if (AccountSession.sharedInstance.user?.hasPaid == true) {
                        "paid expired"
                    } else {
                        "trial expired"
                    }
                }
                User.Role.PREMIUM -> {
                    when {
                        // Multiple-paid is checked before the PRIME type, so a user matching both
                        // is reported as "premium x brivalor prime".
                        AccountSession.sharedInstance.isMultiplePaidUser() -> {
                            "premium x brivalor prime"
                        }
                        AccountSession.sharedInstance.user?.type == User.Type.PRIME -> {
                            "brivalor prime"
                        }
                        else -> {
                            "premium"
                        }
                    }
                }
                else -> "guest"
            }
        }

        props["ktm_id"] = AccountSession.sharedInstance.user?.ktmId

        return props
    }

    enum class LogoutReason(private val value: String) {
        UNKNOWN(""),
        USER_INTERACTION("user intention"),
        TOKEN_EXPIRATION("token expiration"),
        API_ERROR("api error")
    }

    private class TermsAgreedEvent : Action2 {
        override fun track(tracker: app.analytics.AnalyticsTracker, property: LinkedHashMap<String, Any?>) {
            val prop = LinkedHashMap<String, Any?>().apply {
                put("agree terms of service and privacy policies", "true")
            }

            tracker.setUserProperties(prop)
        }
    }

    companion object {
        private var sessionReported: Boolean = false
    }
}

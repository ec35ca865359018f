/*
 * Keeps the signed-in user, login provider and access token in one process-wide instance, filled
 * from a server JSON payload by loadFromJson or replaced by updateUser, and cleared by reset.
 * loadFromJson builds the user and then calls loadAuth, which reads the nested "auth" object. The
 * access token is stored here; the refresh token and user id go to AppSettings account
 * preferences, so AppSettings must be initialized first or the !! calls throw. The role checks
 * read the current user, and a null user counts as a guest.
 */
package account

import app.util.JsonUtils
import com.belvodex.kktv.sharelibrary.library.model.User
import eventbus.EventBus
import org.json.JSONObject
import settings.AppSettings

/**
 * Holds the current user, login provider and access token; one shared instance comes from
 * sharedInstance (getSharedInstance()).
 */
class AccountSession {

    private val defaultValue = ""
    var loginProvider: LoginProvider = LoginProvider.UNKNOWN
        private set
    var user: User? = User()
        private set
    fun isMultiplePaidUser(): Boolean =
        this.user!!.isMultiplePaid
    fun isPremiumOrTrial(): Boolean =
        this.user != null &&
            (this.user!!.role == User.Role.PREMIUM || this.user!!.role == User.Role.FREE_TRIAL)
    fun isPremium(): Boolean =
        this.user != null && this.user!!.role == User.Role.PREMIUM
    fun isFreeUser(): Boolean =
        !this.refreshing && !this.isPremium()
    fun isGuest(): Boolean =
        this.user == null || this.user!!.role == User.Role.GUEST

    var token: String = defaultValue
        private set
    var refreshing: Boolean = false
    private var resetPending = false

    companion object {
        private val INSTANCE = AccountSession()

        val sharedInstance: AccountSession
            @JvmName("sharedInstanceValue") get() = INSTANCE

        @JvmStatic
        fun getSharedInstance(): AccountSession = INSTANCE

        @JvmStatic
        fun getInstance(): AccountSession = INSTANCE
    }

    /**
     * The refresh token is read from preferences rather than held here, so this also needs
     * AppSettings initialized.
     */
    val toJson: JSONObject
        get() = JSONObject().apply {
            put(
                "token",
                token
            )
            put(
                "refreshToken",
                AppSettings.getInstance()!!.accountPreferences.refreshToken
            )
        }

    fun updateUser(user: User) {
        this.user = user
        val userId = user.id
        if (!userId.isNullOrEmpty())
            AppSettings.getInstance()!!.accountPreferences.setUserId(userId)
        EventBus.getInstance().post(user)
    }

    fun reset() {
        user = User()
        loginProvider = LoginProvider.UNKNOWN
        token = defaultValue
        resetPending = false
    }

    fun loadFromJson(data: JSONObject?, provider: LoginProvider?) {
        // A null provider keeps the previous one instead of falling back to UNKNOWN.
        loginProvider = provider ?: loginProvider
        user = User(data)
        loadAuth(data)
        val userId = user?.id
        if (!userId.isNullOrEmpty())
            AppSettings.getInstance()!!.accountPreferences.setUserId(userId)
    }

    fun loadAuth(data: JSONObject?) {
        data?.optJSONObject("auth")?.let {
            token = JsonUtils.getString(
                it,
                "token"
            )
            // Accepts either the camelCase or the snake_case key; when both are present, the
            // camelCase one wins.
            val refreshTokenKey = if (it.has("refreshToken"))
                "refreshToken"
            else
                "refresh_token"
            AppSettings.getInstance()!!.accountPreferences.setRefreshToken(
                JsonUtils.getString(
                    it,
                    refreshTokenKey
                )
            )
            // Posted only when an auth object is present; a payload without one replaces the user
            // without this event.
            EventBus.getInstance().post(SessionChangedEvent())
        }
    }

    enum class LoginProvider(private val provider: String) {
        UNKNOWN("unknown"),
        FACEBOOK("facebook"),
        GUEST_KKTV("guest_kktv_client"),
        FIREBASE("firebase"),
        KKID("kkid"),
        BRIVALOR("brivalor"),
        KKTV("kktv");
    }

    open class SessionChangedEvent {}
}

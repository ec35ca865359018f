/*
 * Gathers app, account, settings, device, SIM and playback details into one JSON string for a
 * feedback report. buildJson puts each value under its InfoKey string and reads shared singletons
 * such as the account session, app settings, offline store and network helper. For the SIM codes
 * and the playing title, it first calls a private loader that resets and refills a field, then
 * writes that field, so each loader must run before its put.
 */
package app.feedback

import account.AccountSession
import account.AccountSession.LoginProvider
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import app.action.SharedLink
import app.history.QualityPreference
import app.util.DeviceModelProvider
import com.belvodex.kktv.App
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.User
import network.NetworkStatusHelper
import offline.ui.StorageInfo
import org.json.JSONObject
import settings.AppSettings

/**
 * Both constructor values may be null. A null infoProvider only leaves the playing title empty,
 * but buildJson dereferences appContext with !! and throws without it.
 */
class FeedbackInfoBuilder(private val appContext: Context?, private val infoProvider: SharedLink?) {
    /**
     * Values are the JSON key strings buildJson writes.
     */
    enum class InfoKey(val value: String) {
        APP_VERSION("ver"),
        OS_TYPE("os"),
        OS_VERSION("osver"),
        KTM_ID("ktm_id"),
        USER_ID("uid"),
        USER_ROLE("role"),
        USER_TYPE("user_type"),
        USER_BRIVALOR_SUB("brivalor_sub"),
        USER_EMAIL("email"),
        USER_PHONE("phone"),
        USER_FROM("from"),

        SETTING_ONLINE_STREAMING_QUALITY("online_streaming_quality"),
        SETTING_DOWNLOAD_QUALITY("download_quality"),
        SETTING_DOWNLOAD_WIFI_ONLY("download_wifi_only"),

        OFFLINE_EPISODE_COUNT("offline_episode_count"),

        DEVICE_MODEL_NAME("mobile_model_name"),
        DEVICE_INTERNAL_STORAGE("phone_storage"),
        DEVICE_EXTERNAL_STORAGE("external_storage"),
        DEVICE_NETWORK_TYPE("network"),
        MOBILE_MCC("mcc"),
        MOBILE_MNC("mnc"),
        PLAYREADY_DRM_IN_LIST("in_playready_drm_list"),
        PLAYREADY_DRM_ENABLE("playready_drm_enable"),

        PLAYING_EPISODE_ID("playing_episode_id"),
        PLAYING_QUALITY("playing_quality")
    }

    /**
     * Filled by loadSimCodes; 0 means no SIM operator was read.
     */
    private var mobileCountryCode = 0
    private var mobileNetworkCode = 0
    /**
     * Filled by loadPlayingTitle; empty when no info line carries the title.
     */
    private var playingTitle = ""

    /**
     * The session's loginProvider decides first; only when it is none of the three listed does the
     * user's from field decide, and any other value, including no user, reports "Phone number".
     */
    private fun loadLoginSource(): String {
        val accountSession = AccountSession.getSharedInstance()
        when (accountSession.loginProvider) {
            LoginProvider.FACEBOOK -> return "Facebook"
            LoginProvider.KKID -> return "BRIVALOR"
            LoginProvider.BRIVALOR -> return "BRIVALOR"
            else -> {
                when (accountSession.user?.from) {
                    User.From.FACEBOOK -> return "Facebook"
                    User.From.BRIVALOR_FREE -> return "BRIVALOR"
                    User.From.BRIVALOR_PREMIUM -> return "BRIVALOR"
                    else -> return "Phone number"
                }
            }
        }
    }

    // Takes the title name from the "full title name:" line of the player info text.
    private fun loadPlayingTitle() {
        // Reset first so a build without info never reports the title from a previous call.
        playingTitle = ""
        // A null provider or null info gives false here, and the safe calls below then skip the
        // loop, so the title stays empty.
        var hasNoInfo = infoProvider?.info?.isEmpty() ?: false
        if (!hasNoInfo) {
            infoProvider?.info?.split("\n")?.forEach {
                // The last matching line wins, and the text after the marker is kept untrimmed:
                // "full title name: Foo" yields " Foo".
                if (it.contains("full title name:")) {
                    playingTitle = it.substringAfter("full title name:")
                }
            }
        }
    }

    private fun loadSimCodes() {
        var simOperator : String = ""

        val t = appContext!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // With an unknown SIM state the operator stays blank, so both codes end up 0.
        if (t.simState != TelephonyManager.SIM_STATE_UNKNOWN) {
            simOperator = t.simOperator
        }
        // Reset on each call so a later build without an operator reports 0, not stale codes.
        mobileCountryCode = 0
        mobileNetworkCode = 0
        if (!simOperator.isBlank()) {
            mobileCountryCode = simOperator.substring(0, 3).toInt()
            // The operator string is MCC then MNC; five characters mean a two-digit MNC, six a
            // three-digit one: "46692" gives 466 and 92, "310260" gives 310 and 260.
            if (simOperator.length < 6) {
                mobileNetworkCode = simOperator.substring(3, 5).toInt()
            } else {
                mobileNetworkCode = simOperator.substring(3, 6).toInt()
            }
        }
    }

    fun buildJson(): String {
        val json = JSONObject()
        // APP_VERSION
        json.put(InfoKey.APP_VERSION.value, appContext?.let { it.packageManager.getPackageInfo(it.packageName, 0) }!!.versionName)
        // OS_TYPE
        json.put(InfoKey.OS_TYPE.value, "Android")
        // OS_VERSION
        json.put(InfoKey.OS_VERSION.value, Build.VERSION.RELEASE)

        // Without a signed-in user the user fields below are null, and JSONObject.put with a null
        // value removes the key, so they are left out.
        val user = AccountSession.getSharedInstance().user

        // KTM_ID
        json.put(InfoKey.KTM_ID.value, user?.ktmId)
        // USER_ID
        json.put(InfoKey.USER_ID.value, user?.id)

        // USER_ROLE
        json.put(InfoKey.USER_ROLE.value, user?.role?.name)
        // USER_TYPE
        json.put(InfoKey.USER_TYPE.value, user?.type?.name)
        // USER_BRIVALOR_SUB
        json.put(InfoKey.USER_BRIVALOR_SUB.value, user?.brivalorSub)
        // USER_EMAIL
        json.put(InfoKey.USER_EMAIL.value, user?.email)
        // USER_PHONE
        json.put(InfoKey.USER_PHONE.value, user?.phone)
        // USER_FROM
        json.put(InfoKey.USER_FROM.value, loadLoginSource())

        // SETTING_ONLINE_STREAMING_QUALITY
        json.put(InfoKey.SETTING_ONLINE_STREAMING_QUALITY.value, "")
        // SETTING_DOWNLOAD_QUALITY
        val appSettings = AppSettings.getInstance()!!
        // Only MEDIUM and HIGH profiles map to labels; any other profile reports an empty string.
        json.put(InfoKey.SETTING_DOWNLOAD_QUALITY.value, when (appSettings.downloadSettings.profile) {
            Episode.Profile.MEDIUM -> "480p"
            Episode.Profile.HIGH -> "720p"
            else -> ""
        })
        // SETTING_DOWNLOAD_WIFI_ONLY
        json.put(InfoKey.SETTING_DOWNLOAD_WIFI_ONLY.value, appSettings.downloadSettings.isWifiOnly)

        // OFFLINE_EPISODE_COUNT
        json.put(InfoKey.OFFLINE_EPISODE_COUNT.value, App.offline.count)

        // DEVICE_MODEL_NAME
        json.put(InfoKey.DEVICE_MODEL_NAME.value, Build.BRAND + " " +  DeviceModelProvider(appContext!!).getModelName())
        // DEVICE_INTERNAL_STORAGE
        json.put(InfoKey.DEVICE_INTERNAL_STORAGE.value, StorageInfo().internalStorage)
        // DEVICE_EXTERNAL_STORAGE
        json.put(InfoKey.DEVICE_EXTERNAL_STORAGE.value, StorageInfo().externalStorage)
        // DEVICE_NETWORK_TYPE
        json.put(InfoKey.DEVICE_NETWORK_TYPE.value, NetworkStatusHelper.getInstance().networkType.name)

        // MOBILE_MCC & MOBILE_MNC
        loadSimCodes()
        // These read whatever loadSimCodes just set, so that call must stay directly before them.
        json.put(InfoKey.MOBILE_MCC.value, mobileCountryCode)
        json.put(InfoKey.MOBILE_MNC.value, mobileNetworkCode)
        // PLAYREADY_DRM_ENABLE
        json.put(InfoKey.PLAYREADY_DRM_ENABLE.value, if (appSettings.playbackPreferences.isPlayReadyEnabled) 1 else 0)

        // PLAYING_EPISODE_ID
        loadPlayingTitle()
        // Holds the title text parsed from the player info, not an id, as refreshed by
        // loadPlayingTitle just above.
        json.put(InfoKey.PLAYING_EPISODE_ID.value, playingTitle)
        // PLAYING_QUALITY
        json.put(InfoKey.PLAYING_QUALITY.value, QualityPreference.qualityLabel(QualityPreference(appContext!!).quality))

        return json.toString()
    }
}

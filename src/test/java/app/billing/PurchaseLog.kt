package app.billing

import android.app.Application
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import org.json.JSONObject
import org.robolectric.shadows.ShadowLog

/**
 * The purchases the app logged to Facebook app events, read from the SDK's own app-event log. start() is the
 * host's part of AppBase's start (the SDK initialised) with that log turned on.
 */
object PurchaseLog {
    fun start(app: Application) {
        FacebookSdk.setApplicationId("0")
        FacebookSdk.setClientToken("0")
        FacebookSdk.sdkInitialize(app)
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
    }

    /** The amounts of the purchases logged so far. */
    fun amounts(): List<Int> = ShadowLog.getLogsForTag("FacebookSDK.AppEvents")
        .mapNotNull { Regex("Created app event '(.*)'").find(it.msg)?.groupValues?.get(1) }
        .map { JSONObject(it) }
        .filter { it.optString("_eventName") == "fb_mobile_purchase" }
        .map { it.getInt("_valueToSum") }
}

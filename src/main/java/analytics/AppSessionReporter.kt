package analytics

import android.content.Context
import com.appsflyer.AppsFlyerLib

/**
 * Reports the app session to AppsFlyer once the customer user id is set (AccountTracker calls it
 * after trackDeviceInfo has dispatched the user id).
 */
class AppSessionReporter {
    fun report(context: Context) {
        AppsFlyerLib.getInstance().logSession(context)
    }
}

package logout

import account.AccountSession
import android.content.Context
import api.request.SignOutRequest
import app.analytics2.AccountTracker
import app.features.LoginHistoryStore
import settings.AppSettings

/**
 * Signs the current account out of this device.
 */
class AccountDeleter(private val context: Context) {

    /**
     * Forgets the session and the refresh token here, so the next start signs in afresh; a logout
     * the user asked for (manual, LoginHistoryStore) first tells the server to end the session. A
     * session the server refused is not signed out there: that request's 401 would end the session
     * again.
     */
    fun delete(manual: Boolean, reason: AccountTracker.LogoutReason) {
        // The request takes the token when it is built, before reset() below clears it.
        if (manual) SignOutRequest().execute()
        AccountTracker(context).trackLogout(reason)
        AccountSession.sharedInstance.reset()
        AppSettings.getInstance()!!.accountPreferences.setRefreshToken("")
        if (manual) {
            LoginHistoryStore(context).hasBeenLoggedOutManually = true
        }
    }
}

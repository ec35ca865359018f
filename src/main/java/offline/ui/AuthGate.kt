package offline.ui

import android.content.Context
import account.AccountSession
import app.analytics2.AccountEvents
import app.dialog2.DialogLauncher

/**
 * Runs an offline action for a member with premium or a trial; a guest is asked to log in and
 * anyone else to upgrade instead.
 */
class AuthGate {

    fun requireLogin(context: Context, pageSource: AccountEvents.PageSource, action: () -> Unit) {
        val session = AccountSession.getSharedInstance()
        when {
            session.isGuest() -> DialogLauncher.showLoginPrompt(context)
            !session.isPremiumOrTrial() -> DialogLauncher.showUpgradePrompt(context, pageSource = pageSource)
            else -> action()
        }
    }
}

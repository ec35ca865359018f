/*
 * Fetches a list of promotional ads through an HTTP request tied to a page activity, then shows
 * one at random in a dialog, or posts an upgrade request event when none can be shown. A flag
 * recording that an ad dialog has appeared is shared by the show path and the saved-state methods,
 * so it survives activity recreation. startAdFlow must run first to reset that flag and refill
 * adList before showNextAd has anything to pick.
 */
package app.ads

import account.AccountSession
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import api.ApiError
import api.HttpRequest
import app.action.LoginAction
import app.action.PaymentAction
import app.analytics2.AccountEvents
import app.api2.AdsRequest
import app.dialog.PromotionDialog
import app.dialog2.DialogLauncher
import com.belvodex.kktv.sharelibrary.library.model.Ad
import com.belvodex.kktv.ui.page.activity.PageActivity
import events.UpgradeRequestEvent
import eventbus.EventBus

object AdHelper {

    /**
     * Set once a promotion dialog appears, and blocks any further ad dialog until startAdFlow
     * clears it.
     */
    private var isAdDisplayed: Boolean = false
    val adList = mutableListOf<Ad>()

    private fun startAdSession(activity: PageActivity, onCompleted: () -> Unit) {
        val request = AdsRequest()
        request.setListener(object : HttpRequest.Listener {
            override fun onSuccess() {
                // Appends rather than replaces, which is why startAdFlow clears the list before
                // each request.
                adList.addAll(request.ads)
                activity.finishRequest(request)

                onCompleted()
            }

            override fun onError(error: ApiError?) {
                activity.finishRequest(request)

                // On error the list stays empty after the clear, so showNextAd falls through to
                // the upgrade event.
                onCompleted()
            }
        })
        request.execute()
        activity.startRequest(request)
    }

    fun startAdFlow(activity: PageActivity, onCompleted: () -> Unit) {
        isAdDisplayed = false
        adList.clear()
        startAdSession(activity, onCompleted)
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Acts only on a successful return from the login request, sending a user who is still
        // neither premium nor on trial on to payment.
        if (requestCode == LoginAction.requestCodeA && resultCode == Activity.RESULT_OK) {
            if (!AccountSession.sharedInstance.isPremiumOrTrial()) {
                PaymentAction().setPaymentType(AccountEvents.PageSource.UPGRADE_BUTTON_CLICKED).launch(activity)
            }
        }
    }

    fun restoreState(bundle: Bundle?) {
        bundle?.let {
            isAdDisplayed = it.getBoolean("ad_displayed", isAdDisplayed)
        }
    }

    fun saveState(bundle: Bundle) {
        bundle.putBoolean("ad_displayed", isAdDisplayed)
    }

    private fun showAdDialog(activity: AppCompatActivity, ad: Ad) {
        val dialogLauncher = DialogLauncher()
        dialogLauncher.setDelay(0L)
        dialogLauncher.setFragmentManager(activity.supportFragmentManager)
        dialogLauncher.setDialog(PromotionDialog.create(ad))
        dialogLauncher.show(activity, object : DialogLauncher.ShowCallback {
            override fun onShow() {
                isAdDisplayed = true
            }

            override fun canShow(): Boolean {
                // Checked by the launcher before showing, so a dialog that appeared in the
                // meantime prevents a second one.
                return !isAdDisplayed
            }
        }, true)
    }

    fun showNextAd(activity: AppCompatActivity) {
        if (!isAdDisplayed && adList.isNotEmpty()) {
            // Picks uniformly among the fetched ads; with 3 ads the index is 0, 1 or 2.
            val index = (0..adList.lastIndex).random()
            showAdDialog(activity, adList[index])
        } else {
            val event = UpgradeRequestEvent()
            EventBus.instance.post(event)
        }
    }

}

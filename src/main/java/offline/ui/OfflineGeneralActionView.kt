/*
 * Drives one pause or resume control for the whole offline list from the current state of
 * App.offline.
 */
package offline.ui

import android.app.Activity
import android.view.View
import android.widget.ImageView
import app.analytics2.AccountEvents
import app.view.setDebouncedClickListener
import com.belvodex.kktv.App
import com.belvodex.kktv.R
import resource.StringProvider

class OfflineGeneralActionView(private val layoutOfflineGeneralAction: View, private val imageOfflineGeneralAction: ImageView) {

    /**
     * Hides the icon when everything is downloaded and shows pause while downloading, resume
     * otherwise. Every call registers the click handler again.
     */
    fun refresh(activity: Activity) {
        if (App.offline.isAllDownloaded()) {
            imageOfflineGeneralAction.visibility = View.GONE
        } else {
            imageOfflineGeneralAction.visibility = View.VISIBLE
        }
        if (App.offline.isDownloading()) {
            imageOfflineGeneralAction.setImageDrawable(StringProvider.getInstance().getDrawable(R.drawable.ico_pause))
        } else {
            imageOfflineGeneralAction.setImageDrawable(StringProvider.getInstance().getDrawable(R.drawable.ico_resume))
        }
        layoutOfflineGeneralAction.setDebouncedClickListener {
            // State is read again at click time, so the click follows the current state rather
            // than the icon. Resuming requires login first.
            if (App.offline.isDownloading()) {
                App.offline.clearOfflineData()
            } else {
                AuthGate().requireLogin(activity, AccountEvents.PageSource.DOWNLOAD_LIST) {
                    App.offline.validateLicense()
                }
            }
        }
    }
}

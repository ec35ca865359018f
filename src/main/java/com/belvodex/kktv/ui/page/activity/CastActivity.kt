/*
 * Adds Google Cast support to a page: it reports whether a cast session is connected or has a
 * given application status, puts a cast route button into the options menu, and rebuilds that menu
 * when a User event arrives while the page is resumed. Each Cast call is guarded by a Google Play
 * services availability check and a catch-all, so without Play services the button is not set up
 * and both checks report false. On resume, missing Play services also brings up a dialog that
 * offers an update or, if cancelled, finishes the page.
 */
package com.belvodex.kktv.ui.page.activity

import android.content.DialogInterface
import android.view.ContextThemeWrapper
import android.view.Menu
import androidx.core.view.MenuItemCompat
import eventbus.EventBus
import ui.components.CastRouteActionProvider
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.User
import dialog.AlertDialogFactory
import dialog.DialogButton

abstract class CastActivity : PageActivity() {

    /**
     * False when Play services are unavailable, when getting the shared CastContext throws (the
     * exception is caught), or when there is no current session; true only for a session that
     * reports itself connected.
     */
    val isCastConnected: Boolean
        get() {
            var connected = false
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext) == ConnectionResult.SUCCESS) {
                try {
                    val castContext = CastContext.getSharedInstance(this@CastActivity)
                    val currentSession = castContext.sessionManager.currentCastSession
                    connected = currentSession != null && currentSession.isConnected
                } catch (e: Exception) {
                }

            }
            return connected
        }

    /**
     * Uses the same guards as isCastConnected, but compares the session's application status text
     * with "KKTV_ATV" for an exact match instead of checking its connection state.
     */
    protected val isCastAtvSession: Boolean
        get() {
            var connected = false
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext) == ConnectionResult.SUCCESS) {
                try {
                    val castContext = CastContext.getSharedInstance(this@CastActivity)
                    val currentSession = castContext.sessionManager.currentCastSession
                    connected = currentSession != null && currentSession.applicationStatus == "KKTV_ATV"
                } catch (e: Exception) {
                }

            }
            return connected
        }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext) == ConnectionResult.SUCCESS) {
            try {
                val mediaRouteMenuItem = menu.findItem(R.id.media_route)
                if (mediaRouteMenuItem != null) {
                    val castContext = CastContext.getSharedInstance(applicationContext)
                    // The provider is built on a context themed with Theme_MediaRouter; it is only
                    // attached if the menu built by the subclass contains a media_route item.
                    val mediaRouteActionProvider = CastRouteActionProvider(ContextThemeWrapper(this, R.style.Theme_MediaRouter), this@CastActivity)
                    MenuItemCompat.setActionProvider(mediaRouteMenuItem, mediaRouteActionProvider)
                    val selector = castContext.mergedSelector
                    // A null merged selector is skipped, so no route selector is set on the
                    // provider here.
                    if (selector != null) {
                        mediaRouteActionProvider.setRouteSelector(selector)
                    }
                }
            } catch (e: Exception) {
            }
        }
        // The super result is returned whether Cast setup succeeded or was abandoned by the catch.
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPause() {
        super.onPause()

        // Paired with the registration in onResume, so the listener only receives events while the
        // page is resumed.
        EventBus.instance.unregister(mCastSessionListener)
    }

    override fun onResume() {
        super.onResume()

        EventBus.instance.register(mCastSessionListener)
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext) != ConnectionResult.SUCCESS) {
            // The update button asks Play services to make itself available, and cancelling the
            // dialog finishes this page. The check repeats on every resume, so the dialog can come
            // back after returning to the page.
            AlertDialogFactory.showSimpleDialog(this@CastActivity,
                    getString(R.string.force_update_gms_name),
                    getString(R.string.force_update_gms_description),
                    DialogButton(getString(R.string.force_update)) { di, i -> onUpdateGmsClicked(this@CastActivity, di, i) },
                    null,
                    null,
                    DialogInterface.OnCancelListener { di -> onUpdateGmsDismissed(this@CastActivity, di) },
                    true)
        }
    }

    companion object {

        private fun onUpdateGmsClicked(activity: CastActivity, dialogInterface: DialogInterface, i: Int) {
            GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(activity)
        }

        private fun onUpdateGmsDismissed(activity: CastActivity, dialogInterface: DialogInterface) {
            activity.finish()
        }
    }

    /**
     * Invalidating the menu makes the system call onCreateOptionsMenu again, so the route button
     * is set up anew for the current user.
     */
    private val mCastSessionListener = object : EventBus.EventListener {
        override fun onEvent(eventData: Any) {
            if (eventData is User) {
                invalidateOptionsMenu()
            }
        }
    }
}

/*
 * Drives a Play Core flexible in-app update and reports it through one reusable Snackbar.
 * checkForUpdate queries update info. It then either offers to install an already downloaded
 * update, or launches the flexible flow when the update is at least three days stale and
 * updatePreferences accepts that version code. Download progress and completion arrive through
 * installStateListener, which is registered only between ON_RESUME and ON_PAUSE, and the paused
 * flag suppresses prompts outside that window. The host must forward its activity results to
 * onActivityResult, where a cancel records the declined version.
 */
package com.belvodex.kktv.ui.helper.main

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import analytics.appupdate.AppUpdateTracker
import app.features.UpdatePreferences
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.belvodex.kktv.R

class InAppUpdateHelper(
    private val activity: Activity,
    private val anchorView: View
) : LifecycleEventObserver {

    companion object {
        private const val UPDATE_CODE = 1002
        private const val UPDATE_DAYS_THRESHOLD = 3
    }

    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity)
    private val updatePreferences = UpdatePreferences(activity)
    private val updateTracker = AppUpdateTracker()
    /**
     * True from ON_PAUSE until the next ON_RESUME; checkForUpdate shows nothing while it is set.
     */
    private var paused = false
    private var snackbar: Snackbar? = null
    /**
     * Version code from the latest update-info query; 0 means none known, and onActivityResult
     * then saves nothing.
     */
    private var availableVersionCode: Int = 0

    private val installStateListener = InstallStateUpdatedListener { state ->
        when (state.installStatus()) {
            InstallStatus.DOWNLOADING -> {
                // Fraction of the download done. For example, 5,000,000 of 20,000,000 bytes gives
                // 0.25, shown as "25%" in the action slot.
                val progress = state.bytesDownloaded().toFloat() / state.totalBytesToDownload()
                showSnackbar(
                    text = activity.getString(R.string.installing_tip),
                    textColor = ContextCompat.getColor(activity, R.color.white),
                    actionText = "${(progress * 100).toInt()}%"
                )
            }

            InstallStatus.DOWNLOADED -> {
                showInstallReadyTip()
            }
        }
    }

    fun checkForUpdate() {
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            availableVersionCode = appUpdateInfo.availableVersionCode()

            // The downloaded case is checked first, so a pending install is offered before any new
            // flow is started.
            when {
                appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED && !paused -> {
                    showInstallReadyTip()
                }

                appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                        && !paused -> {
                    // A null staleness counts as 0 and never reaches the threshold. For example, 2
                    // days means no prompt, and 3 days prompts if updatePreferences also allows
                    // this version code.
                    val stalenessDays = appUpdateInfo.clientVersionStalenessDays() ?: 0
                    val versionCode = appUpdateInfo.availableVersionCode()

                    if (stalenessDays >= UPDATE_DAYS_THRESHOLD &&
                        updatePreferences.isUpdateRequired(versionCode)
                    ) {
                        // Counted as displayed before the launch, so it is tracked even if
                        // starting the flow throws.
                        updateTracker.trackUpdateDisplayed()
                        try {
                            // UPDATE_CODE is what onActivityResult matches to recognise this
                            // flow's result.
                            appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.FLEXIBLE,
                                activity,
                                UPDATE_CODE
                            )
                        } catch (e: IntentSender.SendIntentException) {
                            // Ignored
                        }
                    }
                }
            }
        }
    }

    /**
     * Results with any other request code are ignored.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == UPDATE_CODE) {
            when (resultCode) {
                Activity.RESULT_CANCELED -> {
                    // User canceled
                    if (availableVersionCode != 0) {
                        // Stores the declined version code in updatePreferences, which the prompt
                        // condition in checkForUpdate consults on later checks.
                        updatePreferences.saveVersion(availableVersionCode)
                    }
                }
                Activity.RESULT_OK -> updateTracker.trackUpdateConfirmed()
            }
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                paused = false
                // Progress and completion reach installStateListener only while the activity is
                // resumed.
                appUpdateManager.registerListener(installStateListener)
            }
            Lifecycle.Event.ON_PAUSE -> {
                paused = true
                appUpdateManager.unregisterListener(installStateListener)
            }
            else -> {}
        }
    }

    private fun showInstallReadyTip() {
        showSnackbar(
            text = activity.getString(R.string.install_update_tip),
            textColor = ContextCompat.getColor(activity, R.color.accent_01),
            actionText = activity.getString(R.string.install_update_button),
            action = { appUpdateManager.completeUpdate() }
        )
    }

    private fun showSnackbar(text: String, textColor: Int, actionText: String, action: (() -> Unit)? = null) {
        // Nothing is shown for an activity that is finishing or destroyed.
        if (activity.isFinishing || activity.isDestroyed) return

        // Created once and reused, so successive progress updates rewrite one snackbar instead of
        // stacking new ones.
        if (snackbar == null) {
            snackbar = Snackbar.make(anchorView, "", Snackbar.LENGTH_INDEFINITE).apply {
                val tabHeight = activity.resources.getDimensionPixelSize(R.dimen.bottom_tab_height)
                // The snackbar and each child are sized to the bottom tab height, then lifted by
                // the margin dimension.
                view.updateLayoutParams { height = tabHeight }
                (view as ViewGroup).children.forEach { it.updateLayoutParams { height = tabHeight } }
                view.translationY = -activity.resources.getDimensionPixelSize(R.dimen.in_app_update_tip_margin_bottom).toFloat()
            }
        }

        snackbar?.apply {
            setText(text)
            // The message is always gray; the textColor parameter colours only the action text.
            setTextColor(ContextCompat.getColor(activity, R.color.gray_cc))
            setActionTextColor(textColor)
            // During downloading the action is null, so tapping the percentage runs no update
            // code.
            setAction(actionText) { action?.invoke() }
            // show() is called only when the snackbar is not already visible, so repeated updates
            // just change its text.
            if (!isShown) show()
        }
    }
}

/*
 * Shows the splash screen and first checks that Google Play services and the cast framework are
 * both present. It then fetches a service status and starts three follow-up steps side by side: a
 * force-update check, a remote config fetch and an ad flow. Each step counts down a shared counter
 * that starts at three, and the status request is finished when the counter reaches zero. When
 * onDataLoaded runs, a redirect runnable is posted so the splash stays up at least one second. The
 * runnable opens the launch intent's app link if it resolves within this package, and the main
 * screen otherwise.
 */
package com.belvodex.kktv.ui.page.activity

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.belvodex.kktv.App
import com.belvodex.kktv.R
import app.action.MainAction
import app.ads.AdHelper
import app.api.ServiceStatusRequest
import app.base.AppBase
import app.api2.RemoteConfigRequest
import app.childlock.ForceUpdateController
import app.childlock.ServiceUnavailableController
import dialog.AlertDialogFactory
import dialog.DialogButton
import errors.ErrorPolicy
import eventbus.EventBus
import api.ApiError
import api.HttpRequest
import network.AccountEvents
import network.NetworkStatusHelper
import app.pip.AppStartup
import util.IntentUtils
import java.util.concurrent.atomic.AtomicInteger

class SplashActivity : PageActivity() {

    private var statusHelper: ServiceUnavailableController? = null
    private var startTimeMillis: Long = 0
    private var signedOut: Boolean = false

    /**
     * Reloads only when signedOut is set, the app base is ready and the device is online.
     * Afterwards signedOut records whether the device was offline when this login event came, and
     * that decides whether the next login event reloads.
     */
    private val eventListener = object : EventBus.EventListener {
        override fun onEvent(event: Any) {
            if (event is AccountEvents.LoginEvent) {
                if (signedOut && AppBase.ready && NetworkStatusHelper.getInstance().isOnline) {
                    refreshContent()
                    loadData()
                }
                signedOut = !NetworkStatusHelper.getInstance().isOnline
            }
        }
    }

    /**
     * Needs both a SUCCESS result from GoogleApiAvailability and a loadable cast widget class. If
     * either is missing, onLoadData shows the update dialog instead of loading.
     */
    private fun isPlayServicesReady(): Boolean {
        val isPlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext) == ConnectionResult.SUCCESS
        return isPlayServicesAvailable && hasCastFramework()
    }

    /**
     * Probes for the cast framework by loading one of its classes by name. A
     * ClassNotFoundException means that library is absent from the running app.
     */
    private fun hasCastFramework(): Boolean = try {
        Class.forName("com.google.android.gms.cast.framework.media.widget.MiniControllerFragment")
        true
    } catch (e: ClassNotFoundException) {
        false
    }

    private var rootView: View? = null


    private fun openMainScreen() {
        MainAction().launch(this)
    }

    override fun onLoadData() {
        // The dialog's button asks Google Play services to make itself available, and cancelling
        // the dialog finishes the activity. In both cases no request is started.
        if (!isPlayServicesReady()) {
            AlertDialogFactory.showSimpleDialog(this,
                    getString(R.string.force_update_gms_name),
                    getString(R.string.force_update_gms_description),
                    DialogButton(getString(R.string.force_update)) { _, _ ->
                        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this)
                    }, null, null,
                    DialogInterface.OnCancelListener { finish() }, true)
            return
        }

        val statusRequest = ServiceStatusRequest()
        // Counter shared by the three follow-up steps. Each step's completion calls
        // countDownAndProceed once, so the status request is finished only after the third
        // completion.
        val pendingSteps = AtomicInteger(3)
        statusRequest.setListener(object : HttpRequest.Listener {
            override fun onSuccess() {

                runForceUpdateCheck(statusRequest, pendingSteps)
                runRemoteConfigStep(pendingSteps, statusRequest)
                runAdStep(pendingSteps, statusRequest)
            }

            override fun onError(error: ApiError) {
                // A recoverable error still runs all three steps with whatever the status request
                // holds. Any other error goes straight to navigateToMain, and the steps never
                // start.
                if (ErrorPolicy().isRecoverable(error, statusRequest.response)) {
                    runForceUpdateCheck(statusRequest, pendingSteps)
                    runRemoteConfigStep(pendingSteps, statusRequest)
                    runAdStep(pendingSteps, statusRequest)
                } else {
                    navigateToMain()
                }
            }
        })
        startRequest(statusRequest)
    }

    private fun runForceUpdateCheck(
        statusRequest: ServiceStatusRequest,
        pendingSteps: AtomicInteger
    ) {
        // The controller is built from the status request's update data and binds to the root
        // view. Its callback counts down this step.
        val feature = ForceUpdateController(this, statusRequest.update)
        feature.bind(ForceUpdateController.UpdateCallback {
            countDownAndProceed(pendingSteps, statusRequest)
        }, rootView)
    }

    private fun runRemoteConfigStep(
        pendingSteps: AtomicInteger,
        statusRequest: ServiceStatusRequest
    ) {
        val remoteConfigRequest = RemoteConfigRequest()
        // Success and error both finish the config request and count down, so a failed config
        // fetch cannot hold up the splash.
        remoteConfigRequest.setListener(object : HttpRequest.Listener {
            override fun onSuccess() {
                finishRequest(remoteConfigRequest)
                countDownAndProceed(pendingSteps, statusRequest)
            }

            override fun onError(error: ApiError) {
                finishRequest(remoteConfigRequest)
                countDownAndProceed(pendingSteps, statusRequest)
            }
        })
        startRequest(remoteConfigRequest)
    }

    private fun runAdStep(
        pendingSteps: AtomicInteger,
        statusRequest: ServiceStatusRequest
    ) {
        // This step counts down when AdHelper invokes the completion lambda.
        AdHelper.startAdFlow(this) {
            countDownAndProceed(pendingSteps, statusRequest)
        }
    }

    // Releases the status request once all three steps have finished.
    private fun countDownAndProceed(
        pendingSteps: AtomicInteger,
        statusRequest: ServiceStatusRequest
    ) {
        // decrementAndGet is atomic, so two callbacks cannot read the same count. The <= 0 test
        // also matches any call made after the count has passed zero.
        if (pendingSteps.decrementAndGet() <= 0) {
            finishRequest(statusRequest)
        }
    }

    override fun onDataLoaded() {
        // Keeps the splash visible at least one second from the last onResume. For example, 300 ms
        // elapsed gives a 700 ms delay, and 1500 ms elapsed gives 0. Removing the callback first
        // leaves only one redirect pending.
        var delay = System.currentTimeMillis() - startTimeMillis
        delay = if (delay > 1000) 0 else 1000 - delay
        rootView?.removeCallbacks(redirectTask)
        rootView?.postDelayed(redirectTask, delay)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_splash)
        // Missing extras or a missing key give an empty string, which skips the deep-link branch
        // in the redirect task.
        val appLink = intent?.extras?.getString("app_link", "") ?: ""

        rootView = findViewById(R.id.frame_root)
        statusHelper = ServiceUnavailableController(this)
        // This listener stays registered from create to destroy, while eventListener is registered
        // only between resume and pause.
        EventBus.getInstance().register(statusHelper!!.listener)

        // The task is built once per activity instance, and its lambda captures the appLink read
        // in this onCreate.
        if (redirectTask == null)
            redirectTask = Runnable {

                // When the device is offline, the task does nothing and the splash stays on
                // screen.
                if (NetworkStatusHelper.getInstance().isOnline) {
                    if (appLink.isNotEmpty()) {
                        val intent = Intent()
                        // The link opens in a new task, limited to this app's own package, and
                        // only if some activity resolves it. Otherwise control falls through to
                        // the main screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.data = Uri.parse(appLink)
                        intent.`package` = packageName
                        if (IntentUtils.isResolvable(this, intent)) {
                            startActivity(intent)
                            return@Runnable
                        }
                    }
                    openMainScreen()
                }
            }


        AppStartup.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getInstance().unregister(statusHelper!!.listener)
    }

    override fun onPause() {
        // Cancels a pending redirect so it cannot fire while the activity is paused. A new
        // redirect is posted only when onDataLoaded runs again.
        rootView?.removeCallbacks(redirectTask)
        super.onPause()
        EventBus.getInstance().unregister(eventListener)
    }

    override fun onResume() {
        // Taken on every resume, so the one-second minimum in onDataLoaded counts from the latest
        // resume.
        startTimeMillis = System.currentTimeMillis()
        super.onResume()

        EventBus.getInstance().register(eventListener)
    }

    override fun shouldShowLoginPrompt(): Boolean = true

    fun isBottomNavVisible(): Boolean = false

    private var redirectTask: Runnable? = null

    companion object

}

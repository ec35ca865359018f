/*
 * Hosts a login screen drawn by Flutter. onCreate reuses or starts a cached engine running the
 * loginMain entrypoint and attaches it through FlutterViewEngine. It then opens a method channel
 * and first pushes the current user and session to Dart as JSON strings. From then on Dart drives
 * the page through channel calls: launch_login exchanges a token, sync_auth_info feeds the lazily
 * built SignInPresenter, and finish_page closes. Back presses go to Dart instead of closing the
 * page, and a logout deep link in any incoming intent deletes the account.
 */
package com.belvodex.kktv.ui.page.activity

import account.AccountSession
import app.action.MainAction
import app.action.SplashAction
import app.analytics2.AccountTracker
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.Toast
import api.ApiError
import api.HttpRequest
import app.base.AppBase
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.belvodex.kktv.App
import com.belvodex.kktv.R
import com.belvodex.kktv.ui.helper.FlutterViewEngine
import dialog.AlertDialogFactory
import dialog.DialogButton
import eventbus.EventBus
import app.features.LoginHistoryStore
import io.flutter.FlutterInjector
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import account.flow.SignInPresenter
import logout.AccountDeleter
import events.DeepLinkEvent
import api2.AuthTokenRequest
import settings.AppSettings

/**
 * Login screen backed by a cached Flutter engine.
 */
class LoginActivity : PageActivity() {

    companion object {
        private const val KEY_FROM_PAIRING = "FROM_PAIRING"
    }

    private var flutterViewEngine: FlutterViewEngine? = null
    private var flutterView: FlutterView? = null
    private var methodChannel: MethodChannel? = null
    private var fromPairing = false

    // Built on first use: SignInPresenter takes the activity's main looper, which the activity has
    // only once it is attached.
    private val loginPresenter by lazy {
        SignInPresenter(this).apply {
            setCallback(object : SignInPresenter.SignInCallback {
                override fun onFailure(error: ApiError) {
                    this@LoginActivity.onLoadError(error)
                }

                override fun onSuccess() {
                    this@LoginActivity.setResult(Activity.RESULT_OK)
                    navigateAfterLogin()
                }
            })
        }
    }

    /**
     * Returns true only when the intent's data URI has the host "logout"; null data or any other
     * host leaves the account alone and returns false.
     */
    private fun handleIntentUri(intent: Intent?): Boolean {
        var handled = false
        val uri = intent?.data
        uri?.let {
            if (uri.host.equals("logout")) {
                AccountDeleter(this).delete(true, AccountTracker.LogoutReason.USER_INTERACTION)
                EventBus.getInstance().post(DeepLinkEvent("kktv://featured"))
                handled = true
            }
        }
        return handled
    }

    /**
     * Dispatches calls that Dart sends on the data_interchange channel; unknown method names fall
     * through the when and do nothing.
     */
    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "launch_login" -> {
                // The arguments are read as a list with the login type first and the token second;
                // a null arguments value makes both null, so the call reaches the unsupported-type
                // dialog.
                val arguments = call.arguments as List<*>?
                val loginType: String? = arguments?.get(0)?.toString()
                val token: String? = arguments?.get(1)?.toString()
                if (loginType == "internal") {
                    // For an internal login with a null or empty token, nothing is sent and the
                    // page stays as it is.
                    if (!token.isNullOrEmpty()) {
                        AuthTokenRequest(token).apply {
                            listener = object : HttpRequest.Listener {
                                override fun onSuccess() {
                                    AccountTracker(this@LoginActivity).trackDeviceInfo()
                                    // With no signed-in user, the crash reporter gets an empty
                                    // user id.
                                    FirebaseCrashlytics.getInstance().setUserId(AccountSession.sharedInstance.user?.id ?: "")
                                    LoginHistoryStore(this@LoginActivity).recordLogin()
                                    this@LoginActivity.setResult(Activity.RESULT_OK)
                                    // This goes through the finish override, so the main page is
                                    // launched when this is the only activity.
                                    this@LoginActivity.finish()
                                }

                                override fun onError(error: ApiError) {
                                    Toast.makeText(this@LoginActivity, error.message, Toast.LENGTH_LONG).show()
                                }

                            }
                        }.execute()
                    }
                } else {
                    AlertDialogFactory.showSimpleDialog(
                        this@LoginActivity,
                        null,
                        "We don't support $loginType login any more!!",
                        DialogButton("Okay", this@LoginActivity::dismissDialog),
                        null,
                        null,
                        null,
                        true
                    )
                }
                // Logs the raw arguments for every launch_login call, whichever branch ran.
                Log.d("Flutter Message", (call.arguments as List<*>?).toString())
            }
            "finish_page" -> {
                finish()
            }
            "sync_auth_info" -> {
                // The safe cast drops any non-map payload; the first map that arrives builds the
                // presenter.
                val authInfo = call.arguments as? Map<*, *>
                authInfo?.let {
                    loginPresenter.sendAuth(it)
                }
            }
        }
    }

    /**
     * Matches the (DialogInterface, Int) click signature, so it can be passed to DialogButton as a
     * method reference.
     */
    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    override fun loadData() {
        // No sign-in step and no request: the load ends at once.
        onLoadComplete(true)
    }

    override fun onDataLoaded() {
        // Do nothing
    }

    override val isLoggedInAndIdle = false

    override fun finish() {
        // When AppBase.activityCount is exactly 1, the main page is launched before this one closes.
        if (AppBase.activityCount == 1) {
            MainAction().launch(this)
        }
        super.finish()
    }

    /**
     * When the activity count is at or below minCount, this is the only page left, so splash is
     * launched. This page is not finished in that case. Example: a count of 1 launches splash; a
     * count of 3 just finishes.
     */
    private fun navigateAfterLogin(minCount: Int = 1) {
        if (AppBase.activityCount <= minCount) {
            SplashAction().launch(this@LoginActivity)
        } else {
            finish()
        }

    }

    /**
     * Does not call super, so back never closes the page directly; Dart decides, for example by
     * sending finish_page.
     */
    override fun onBackPressed() {
        methodChannel?.invokeMethod("on_back_pressed", null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Get flutter engine or create.
        val flutterEngineId = getString(R.string.flutter_shared_login_engine_id)
        // The engine is cached under an id from resources, so later LoginActivity instances reuse
        // the same running Dart isolate instead of starting a new one.
        val flutterEngine = if (FlutterEngineCache.getInstance().contains(flutterEngineId)) {
            FlutterEngineCache.getInstance().get(flutterEngineId)!!
        } else {
            // Instantiate a FlutterEngine.
            val loader = FlutterInjector.instance().flutterLoader().findAppBundlePath()
            val dartEntrypoint = DartExecutor.DartEntrypoint(loader, "loginMain")
            // A new engine is stored in the cache right away, which is what lets the contains
            // check succeed on the next onCreate.
            App.flutterEngines.createAndRunEngine(this, dartEntrypoint).also {
                // Cache the FlutterEngine.
                FlutterEngineCache.getInstance().put(flutterEngineId, it)
            }
        }
        flutterViewEngine = FlutterViewEngine(flutterEngine).apply {
            attachToActivity(this@LoginActivity)
        }

        // Set up method channel for flutter message.
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.belvodex.kktv/data_interchange")
            .apply {
                setMethodCallHandler { call, result ->
                    onMethodCall(call, result)
                }
                // With no user, the first element is the string "null", because toString on a null
                // receiver returns that text.
                invokeMethod(
                    "sync_identity",
                    listOf(
                        AccountSession.sharedInstance.user?.toJson().toString(),
                        AccountSession.sharedInstance.toJson.toString()
                    )
                )
            }

        // The engine and channel are set up before super.onCreate; the FlutterView can only be
        // attached after setContentView has inflated it.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Set up flutter view.
        flutterView = findViewById<FlutterView>(R.id.flutter_view)?.apply {
            flutterViewEngine?.attachFlutterView(this)
        }

        handleIntentUri(intent)

        // A stored non-empty refresh token means a session already exists, so the page navigates
        // on straight away without waiting for Dart.
        if (AppSettings.getInstance()?.accountPreferences?.refreshToken?.isNotEmpty() == true) {
            navigateAfterLogin()
        }
        fromPairing = intent.getBooleanExtra(KEY_FROM_PAIRING, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The view is detached before the activity.
        flutterViewEngine?.detachFlutterView()
        flutterViewEngine?.detachActivity()
        loginPresenter.clearListener()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntentUri(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The Up button takes the same Dart-controlled path as the back key, and the item is
            // still passed on to super.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded so that plugins running in the Flutter engine receive permission results.
        flutterViewEngine?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}

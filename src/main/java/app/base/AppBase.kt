/*
 * Sets up app-wide helpers on the main thread in onCreate, then runs the heavier SDK and
 * dependency-injection setup in initServices on a background AsyncTask. The ready flag is set, and
 * the app attached to EventBus, only after that task returns. Lifecycle callbacks keep a count of
 * live activities across process restarts and register one connectivity receiver. AppsFlyer starts
 * right after the task is queued, and its listener may open a deferred deep link once.
 */
package app.base

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import app.history.WatchHistoryManager
import app.ui3.ImageSizeHelper
import app.util.DeviceIdProvider
import app.util.Logger
import app.util2.AppEnv
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.belvodex.kktv.sharelibrary.library.model.Episode
import di.AppComponent
import di.DaggerAppComponent
import com.amplitude.api.Amplitude
import eventbus.EventBus
import com.facebook.FacebookSdk
import network.AccountEvents
import network.NetworkStatusHelper
import settings.AppSettings
import resource.StringProvider

abstract class AppBase : MultiDexApplication() {
    /**
     * Built in initServices on the worker thread, so getAppComponent returns null until that has
     * run.
     */
    private var appComponent: AppComponent? = null

    private fun initAppsFlyer() {
        val conversionListener = object : AppsFlyerConversionListener {
            // Makes sure the deep link is opened at most once, even if conversion data arrives
            // again.
            private var deepLinkOpened = false

            override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
                if (conversionData == null) return
                for ((key, value1) in conversionData) {
                    Logger.debug("${key} ${value1}")
                }
                // A missing af_dp key becomes an empty string, so no deep link is opened.
                val deepLinkStr = conversionData["af_dp"]?.toString() ?: ""
                // A missing key gives the string "null", and toBoolean is true only for "true" in
                // any case, so a missing key counts as not a first launch.
                val isFirstLaunch = conversionData["is_first_launch"].toString().toBoolean()
                if (deepLinkStr.isNotEmpty()) {
                    if (isFirstLaunch && !deepLinkOpened) {
                        deepLinkOpened = true
                        // FLAG_ACTIVITY_NEW_TASK is needed because an Application context, not an
                        // Activity, starts the activity; only the data URI is set for resolving
                        // it.
                        startActivity(Intent().setData(Uri.parse(deepLinkStr)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
            }

            override fun onConversionDataFail(errorMessage: String) {
                Logger.debug("onInstallConversionFailure ${errorMessage}")
            }

            override fun onAppOpenAttribution(attributionData: MutableMap<String, String>) {
                Logger.debug("onAppOpenAttribution ${attributionData}")
                attributionData.forEach { key, value ->
                    Logger.debug("${key} ${value}")
                }
            }

            override fun onAttributionFailure(errorMessage: String) {
                Logger.debug("onAttributionFailure ${errorMessage}")
            }

        }

        AppsFlyerLib.getInstance().also {
            it.setDebugLog(false)
            it.init(getString(AppStrings.appsFlyerKey), conversionListener, applicationContext)
            it.start(this)
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Must run here, before any class from a secondary dex is loaded.
        MultiDex.install(this)
    }

    /**
     * Called from doInBackground, so overrides run off the main thread.
     */
    protected open fun initServices() {
        try {
            // Both failures are ignored and startup goes on with the current security provider.
            ProviderInstaller.installIfNeeded(this)
        } catch (e: GooglePlayServicesRepairableException) {
            // Indicates that Google Play services is out of date, disabled, etc.
        } catch (e: GooglePlayServicesNotAvailableException) {
            // Indicates that Google Play services is not available and the problem is not easily resolvable.
        }
        val DEBUG = DebugFlags.debug
        // The same debug flag turns off collection and stops reports from a previous crash from
        // being sent.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(!DEBUG)

        if (FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution() && !DEBUG) {
            FirebaseCrashlytics.getInstance().sendUnsentReports()
        }

        Amplitude.getInstance().enableLogging(false)
        Amplitude.getInstance().initialize(this, getString(AppStrings.analyticsKey))
            .enableForegroundTracking(this)

        FacebookSdk.setAutoInitEnabled(true)
        // Facebook
        AppEventsLogger.activateApp(this)

        // Initialize DI
        appComponent = DaggerAppComponent.factory().create(this)

        WatchHistoryManager.getInstance().init(this).setListener { episode ->
            this.handleEpisode(episode)
        }
    }

    private fun handleEpisode(episode: Episode) {
    }

    override fun onCreate() {
        super.onCreate()
        // These run on the main thread before any activity is created, so activities can rely on
        // them.
        AppSettings.initialize(this)
        ImageSizeHelper.init(this)
        NetworkStatusHelper.init(this)
        StringProvider.getInstance().init(this)
        AppEnv.init(this)
        Logger.setEnabled(false)
        DeviceIdProvider.init(this)

        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Bundle key that carries the activity count across process death.
            private val activityCountKey = "ACTIVITY_COUNT"

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                AppsFlyerLib.getInstance().start(activity)
                // Only the first created activity registers the receiver, and later ones reuse it.
                if (connectivityReceiver == null) {
                    connectivityReceiver = AccountEvents()
                    registerReceiver(connectivityReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
                }
                // Example: if the process dies with 3 activities, the restored bundle holds 3, so
                // the count is set to 3 instead of going from 0 to 1. Without saved state, the
                // count goes up by one.
                var processKilled = 0;
                if (savedInstanceState != null) {
                    processKilled = savedInstanceState.getInt(activityCountKey, 0)
                }
                if (processKilled > 0) {
                    activityCount = processKilled
                } else {
                    activityCount++
                }
            }

            override fun onActivityDestroyed(activity: Activity) {
                // Matches the increment in onActivityCreated, so the value tracks how many
                // activities exist.
                activityCount--
                if (activityCount == 0) {
                }
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityResumed(activity: Activity) {
            }

            override fun onActivityStarted(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                // Stores the current count so onActivityCreated can restore it after process
                // death.
                outState.putInt(activityCountKey, activityCount)
            }
        })

        // doInBackground runs on a worker thread and onPostExecute on the main thread.
        object : AsyncTask<Any, Void?, Void>() {
            override fun doInBackground(vararg params: Any?): Void? {
                initServices()
                return null
            }

            override fun onPostExecute(aVoid: Void?) {
                super.onPostExecute(aVoid)
                // Set on the main thread only after initServices returns. If initServices throws,
                // the flag stays false.
                ready = true

                EventBus.getInstance().attach(this@AppBase)
            }
        }.execute()

        // Runs right after the task is queued, so it can finish before initServices does.
        initAppsFlyer()
    }

    companion object {
        init {
            // Runs once, when the class is first loaded.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        var ready: Boolean = false
            /**
             * The private setters mean only this class changes these values.
             */
            private set
        var activityCount = 0
            private set
        var connectivityReceiver: AccountEvents? = null
            private set

        fun getAppComponent(context: Context): AppComponent? {
            // The cast assumes the application context is a subclass of AppBase. Any other context
            // makes it throw ClassCastException.
            return (context.applicationContext as AppBase).appComponent
        }
    }
}

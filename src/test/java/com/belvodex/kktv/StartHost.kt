package com.belvodex.kktv

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.browser.customtabs.CustomTabsService
import com.belvodex.kktv.ui.page.activity.SplashActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * The host's part of the device the app starts on: Google Play services installed (see
 * [ShadowGoogleApiAvailability]), no browser offering custom tabs (binding to one fails as on such a device);
 * and the launcher's part: SplashActivity opened from the launcher intent, the main looper run until a screen starts
 * the next one.
 */
object StartHost {
    fun start(app: Application) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = ShadowGoogleApiAvailability.PLAY_SERVICES })
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
    }

    fun launch(app: Application): ActivityController<SplashActivity> =
        Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()

    /** Runs the main looper (answers arrive on OkHttp's threads) until the screen starts another one, or null. */
    fun nextStarted(activity: Activity, seconds: Long = 10): Intent? {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    /** The link sent to the screen whose manifest filter takes it, as the system would send it. */
    fun resolve(app: Application, link: Intent): Intent {
        val screen = app.packageManager.queryIntentActivities(link, 0).single().activityInfo
        return Intent(link).setClassName(screen.packageName, screen.name)
    }

    /** Opens the screen an intent names, as the system would. */
    fun open(intent: Intent): ActivityController<out Activity> =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()
}

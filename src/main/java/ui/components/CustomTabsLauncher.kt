/*
 * Opens URLs in a Chrome custom tab tinted with the theme's primary color, and warms up and
 * prefetches pages through a bound custom tabs service. bindService must run before openUrl,
 * because it sets the lateinit activity. register and unregister attach the listener that turns
 * UrlEvent and LaunchUrlEvent posts on EventBus into prefetch and open calls.
 */
package ui.components

import android.app.Activity
import android.content.ComponentName
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import com.appsflyer.R
import eventbus.EventBus
import theme.ThemeUtils

class CustomTabsLauncher {

    /**
     * Stays null until the service connects; until then, prefetchUrl does nothing.
     */
    private var customTabsClient: CustomTabsClient? = null
    private lateinit var serviceConnection: CustomTabsServiceConnection
    private lateinit var activity: Activity

    private val eventListener: EventBus.EventListener = object : EventBus.EventListener {
        override fun onEvent(event: Any) {
            when (event) {
                is UrlEvent -> event.url?.let { prefetchUrl(it) }
                is LaunchUrlEvent -> openUrl(event.url)
            }
        }
    }

    open class UrlEvent {
        var url: String? = null
            private set
    }

    open class LaunchUrlEvent(val url: String)

    fun openUrl(url: String) {
        val builder = CustomTabsIntent.Builder()
        val intent = builder.setToolbarColor(ThemeUtils.getThemeColor(this.activity, R.attr.colorPrimary)).setShowTitle(true).build()
        intent.launchUrl(this.activity, Uri.parse(url))
    }

    fun bindService(activity: Activity) {
        this.activity = activity
        serviceConnection = object : CustomTabsServiceConnection() {
            override fun onServiceDisconnected(name: ComponentName) {}

            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                customTabsClient = client
                // Asks the browser to warm up as soon as the service connects.
                client.warmup(0L)
            }
        }
        CustomTabsClient.bindCustomTabsService(activity, "com.android.chrome", serviceConnection)
    }

    fun register() {
        EventBus.getInstance().register(eventListener)
    }

    fun unregister() {
        EventBus.getInstance().unregister(eventListener)
    }

    fun prefetchUrl(url: String) {
        // Each call opens a new session; if newSession returns null, nothing is prefetched.
        customTabsClient?.newSession(null)?.mayLaunchUrl(Uri.parse(url), null, null)
    }

    companion object
}

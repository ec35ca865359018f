/*
 * Sets up the application process: it starts a cached Flutter engine with a method channel, passes
 * EventBus events to Dart and Dart calls back to native settings and offline state, and publishes
 * two launcher shortcuts. onCreate runs setupFlutter before the StartupGuard check, so the channel
 * and listener exist even when the rest of startup is skipped. offline is assigned only after that
 * check, which is why callers test isOfflineReady before touching it. Every forwarded event and
 * every reply to Dart goes through the channel field.
 */
package com.belvodex.kktv

import account.AccountSession
import analytics.AnalyticsTracker
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.util.Log
import app.api.ClientInfo
import app.base.AppBase
import app.media.AppIndexer
import app.util.Logger
import com.belvodex.kktv.library.offline.logic.OfflineManager
import com.belvodex.kktv.sharelibrary.library.model.Episode
import eventbus.EventBus
import events.BackPressedEvent
import events.DeepLinkEvent
import events.FavoritesModifiedEvent
import events.PlayReadyChangedEvent
import events.PreferenceKey
import events.RefreshWatchHistoryEvent
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.FlutterEngineGroup
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import playback2.PlaybackNotification
import settings.AppSettings
import startup.StartupGuard

class App : AppBase() {

    companion object {

        /**
         * Assigned in setupFlutter, which onCreate calls on every start.
         */
        lateinit var flutterEngines: FlutterEngineGroup

        /**
         * Assigned only when onCreate gets past the StartupGuard check; reading it before then
         * throws UninitializedPropertyAccessException.
         */
        lateinit var offline: OfflineManager

        private fun isOfflineReady(): Boolean = ::offline.isInitialized
    }

    /**
     * Null until setupFlutter finishes. The listener uses ?.let, so events that arrive before then
     * are dropped.
     */
    private var channel: MethodChannel? = null

    private val eventListener: EventBus.EventListener = object : EventBus.EventListener {
        // Maps each known event type to one Dart method name and ignores any other event.
        override fun onEvent(event: Any) {
            if (event is AccountSession.SessionChangedEvent) {
                channel?.let {
                    // Sends the user JSON first and the session JSON second. With no user, the
                    // first entry is the string "null", because toString on a null gives that.
                    it.invokeMethod(
                        "sync_identity", listOf(
                            AccountSession.sharedInstance.user?.toJson().toString(),
                            AccountSession.sharedInstance.toJson.toString()
                        )
                    )
                }
            } else if (event is DeepLinkEvent) {
                channel?.let {
                    it.invokeMethod("deeplink", event.url)
                }
            } else if (event is RefreshWatchHistoryEvent) {
                channel?.let {
                    it.invokeMethod("refresh_watch_history", null)
                }
            } else if (event is PlayReadyChangedEvent) {
                channel?.let {
                    // A PlayReadyChangedEvent sends the whole settings map, not just the PlayReady
                    // flag.
                    currentSettings().let { settings ->
                        it.invokeMethod("sync_settings", settings)
                    }
                }
            } else if (event is BackPressedEvent) {
                channel?.let {
                    it.invokeMethod("on_back_pressed", null)
                }
            } else if (event is FavoritesModifiedEvent) {
                channel?.let {
                    it.invokeMethod("on_favorites_modified", null)
                }
            }
        }
    }

    /**
     * Builds the map sent to Dart, keyed by PreferenceKey names. Quality is "high" only for
     * Episode.Profile.HIGH and "standard" for every other profile. Returns an empty map when
     * AppSettings has no instance.
     */
    private fun currentSettings(): HashMap<String, Any> {
        AppSettings.getInstance()?.let {
            return hashMapOf(
                PreferenceKey.OFFLINE_QUALITY.key to if (it.downloadSettings.profile == Episode.Profile.HIGH) "high" else "standard",
                PreferenceKey.DOWNLOAD_VIA_WIFI.key to it.downloadSettings.isWifiOnly,
                PreferenceKey.ENABLE_PLAYREADY.key to it.playbackPreferences.isPlayReadyEnabled
            )
        }
        return hashMapOf()
    }

    private fun setupFlutter() {
        flutterEngines = FlutterEngineGroup(this)
        // Caches the engine under the id from flutter_shared_genre_engine_id, so other lookups of
        // that id get this same running engine.
        flutterEngines.createAndRunDefaultEngine(this).let { engine ->
            FlutterEngineCache.getInstance()
                .put(
                    getString(R.string.flutter_shared_genre_engine_id),
                    engine
                )

            MethodChannel(
                engine.dartExecutor.binaryMessenger,
                "com.belvodex.kktv/data_interchange"
            ).apply {
                setMethodCallHandler { call, result ->
                    handleMethodCall(call, result)
                }

                // Registers the listener, then posts the settings sync so Dart gets the current
                // settings at startup.
                EventBus.getInstance().apply {
                    register(eventListener)
                    // post event to sync settings to flutter
                    post(PlayReadyChangedEvent())
                }
                channel = this
            }
        }
    }

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Method names not listed here get no call on result.
        when (call.method) {
            "message" -> {
                // Arguments must be a String or absent here. Any other type throws ClassCastException.
                Log.d("Flutter Message", call.arguments as String?)
            }
            "update_settings" -> {
                // With no AppSettings instance, no reply is sent at all.
                AppSettings.getInstance()?.let {
                    (call.arguments as? Map<String, Any>)?.let { arguments ->
                        if (arguments.containsKey(PreferenceKey.OFFLINE_QUALITY.key)) {
                            it.downloadSettings.profile =
                                if (arguments[PreferenceKey.OFFLINE_QUALITY.key] == "standard") {
                                    Episode.Profile.MEDIUM
                                } else {
                                    Episode.Profile.HIGH
                                }
                        } else if (arguments.containsKey(PreferenceKey.DOWNLOAD_VIA_WIFI.key)) {
                            it.downloadSettings.isWifiOnly =
                                (arguments[PreferenceKey.DOWNLOAD_VIA_WIFI.key] == true)
                        } else if (arguments.containsKey(PreferenceKey.ENABLE_PLAYREADY.key)) {
                            it.playbackPreferences.setPlayReadyEnabled(
                                (arguments[PreferenceKey.ENABLE_PLAYREADY.key] == true))
                        }
                    }

                    // Replies with the full settings map after the change, so Dart sees every
                    // current value.
                    result.success(currentSettings())
                }
            }
            "has_offline" -> {
                // isOfflineReady is checked first, so offline is never read when onCreate returned
                // early.
                result.success(isOfflineReady() && !offline.isEmpty)
            }
        }
    }

    private fun updateShortcuts() {
        // Shortcut APIs exist only from API 25 (N_MR1), so older devices get no shortcuts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            getSystemService(ShortcutManager::class.java).apply {
                val shortcuts = ArrayList<ShortcutInfo>()

                // Each shortcut's id is its host string, and ranks 3 and 4 set their order. This
                // URI ends with a slash; the offline one does not.
                shortcuts.add(
                    ShortcutInfo.Builder(this@App, getString(R.string.my_host))
                        .setShortLabel(getString(R.string.my_video_name))
                        .setLongLabel(getString(R.string.my_video_name))
                        .setIcon(Icon.createWithResource(this@App, R.drawable.ic_launcher_myvideo))
                        .setRank(3)
                        .setIntent(
                            Intent(
                                Intent.ACTION_VIEW, Uri.parse(
                                    "${getString(R.string.scheme)}://${getString(R.string.my_host)}/"
                                )
                            )
                        )
                        .build()
                )

                shortcuts.add(
                    ShortcutInfo.Builder(this@App, getString(R.string.offline_host))
                        .setShortLabel(getString(R.string.offline_list_name))
                        .setLongLabel(getString(R.string.offline_list_name))
                        .setIcon(Icon.createWithResource(this@App, R.drawable.ic_launcher_offline))
                        .setRank(4)
                        .setIntent(
                            Intent(
                                Intent.ACTION_VIEW, Uri.parse(
                                    "${getString(R.string.scheme)}://${getString(R.string.offline_host)}"
                                )
                            )
                        )
                        .build()
                )
                // Setting dynamicShortcuts replaces the whole published set with these two entries
                // on every call.
                this!!.dynamicShortcuts = shortcuts
            }
        }
    }

    override fun initServices() {
        super.initServices()
        // Runs after the parent's service setup.
        updateShortcuts()
    }

    override fun onCreate() {
        super.onCreate()
        // Runs before the StartupGuard check, so the engine and channel are set up even on a
        // skipped start.
        setupFlutter()

        Logger.setEnabled(false)

        // Everything below, including the offline manager, runs only when startup is not skipped.
        if (StartupGuard.isSkipped(this)) return

        PlaybackNotification.clearStaleNotification(this)
        AnalyticsTracker.setDeviceMode("android")

        // syncOfflineData is called on the new manager before it is stored in offline.
        OfflineManager(this).apply {
            syncOfflineData(null)
            offline = this
        }

        var deeplinkTitleFormat = String.format(
            "https://%s/titles/%%s",
            getString(R.string.deep_link_host)
        )

        var deeplinkEpisodeFormat = String.format(
            "https://%s/play/%%s",
            getString(R.string.deep_link_host)
        )

        var deeplinkCollectionFormat = String.format(
            "https://%s/collection/%%s",
            getString(R.string.deep_link_host)
        )

        AppIndexer.init(
            this,
            deeplinkTitleFormat,
            deeplinkEpisodeFormat,
            deeplinkCollectionFormat
        )

        ClientInfo.getInstance().init(this, getString(R.string.app_id))
    }
}

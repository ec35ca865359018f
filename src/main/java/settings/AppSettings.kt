/*
 * Builds one preferences object per settings area from the application context and exposes them
 * through a static instance. That instance stays null until initialize or setInstance is called,
 * and AccountSession dereferences it with !!. handlers lists the areas so that refreshAll can
 * clear them all in one pass, keeping only the PlayReady flag.
 */
package settings

import android.content.Context
import app.subtitle.SubtitlePreferences

class AppSettings constructor(context: Context) {
    private val handlers: ArrayList<PreferencesBase>

    val subtitlePreferences: SubtitlePreferences
    val accountPreferences: AccountPreferences
    private val castSettings: CastSettings
    val tutorialSettings: GestureHintType
    private val generalPreferences: GeneralPreferences
    val downloadSettings: NetworkMonitor
    val themeSettings: WatchHistory
    val playbackPreferences: PlaybackPreferences
    val generalSettings: DrmPreferences

    companion object {

        @Volatile
        private var INSTANCE: AppSettings? = null

        fun getInstance(): AppSettings? = INSTANCE

        fun initialize(context: Context) {
            setInstance(AppSettings(context.applicationContext))
        }

        fun setInstance(instance: AppSettings?) {
            INSTANCE = instance
        }
    }

    /**
     * The PlayReady flag is read before clearing and written back afterwards, which also posts a
     * PlayReadyChangedEvent; every other value, including the refresh token and user id, is lost.
     */
    fun refreshAll() {
        // Keep current PlayReady status
        val shouldEnablePlayReady = playbackPreferences.isPlayReadyEnabled

        for (settings in handlers) {
            settings.clearAll()
        }

        playbackPreferences.setPlayReadyEnabled(shouldEnablePlayReady)
    }

    init {
        generalSettings = DrmPreferences(context)
        playbackPreferences = PlaybackPreferences(context)
        downloadSettings = NetworkMonitor(context)
        themeSettings = WatchHistory(context)
        castSettings = CastSettings(context)
        tutorialSettings = GestureHintType(context)
        accountPreferences = AccountPreferences(context)
        generalPreferences = GeneralPreferences(context)
        subtitlePreferences = SubtitlePreferences(context)
        // An area left out of this list would survive refreshAll.
        handlers = arrayListOf(
            generalSettings,
            playbackPreferences,
            downloadSettings,
            themeSettings,
            castSettings,
            tutorialSettings,
            accountPreferences,
            generalPreferences,
            subtitlePreferences
        )
    }
}

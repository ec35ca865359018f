/*
 * Reports video playback to the AppsFlyer, Facebook and Firebase trackers. It covers playing start
 * and stop with played time and percentages, player begin and end, and menu, subtitle, speed,
 * quality, learning and error events. Each track method builds a property map and passes it with
 * an action object to dispatch. While tracking is disabled, dispatch drops the event; otherwise it
 * merges in the base and title properties and hands the pair to the parent tracker.
 * trackPlayingStarted and trackPlayingStopped form one pair guarded by trackingStarted, and
 * trackPlayerBegan and trackPlayerEnded form a second pair guarded by playerStarted.
 */
package analytics

import android.content.Context
import android.os.SystemClock
import api.ApiError
import app.api.ApiRequest
import app.analytics.AppsFlyerTracker
import app.analytics.DeferredTracker
import app.analytics.AnalyticsTracker as EventTracker
import app.analytics.FacebookTracker
import app.analytics.FirebaseTracker
import app.media.EpisodeLocator
import app.subtitle.DrmSolver
import app.util.Logger
import account.AccountSession
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer
import network.NetworkStatusHelper
import conversion.SecondsConverter
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Open with a self type like ContentPropertyTracker, so subclasses keep the fluent setters
 * returning their own type and can override serviceZone and the subtitle hooks.
 */
open class VideoPlaybackTracker<T : VideoPlaybackTracker<T>>(context: Context) : ContentPropertyTracker<T>() {
    /**
     * The application context is kept rather than the given one, so a tracker living past an
     * Activity does not hold that Activity.
     */
    private val appContext: Context = context.applicationContext

    /**
     * True between an accepted trackPlayingStarted and the next trackPlayingStopped; it gates both
     * of them and addPlayedDuration.
     */
    private var trackingStarted = false
    /**
     * Starts false, so nothing is sent until setTrackingEnabled(true); dispatch checks it for
     * every event.
     */
    private var trackingEnabled = false
    /**
     * Sent as subtitle displayed with every baseProperties map.
     */
    private var subtitleDisplayed: String = ""

    // Playback start/stop
    private var playerStartTime = 0L
    /**
     * Playback position, in the same units as the time arguments, from which the current stretch
     * of played time is measured.
     */
    private var trackingStartTime = 0L
    /**
     * Played time summed over stretches since the last start, in the time arguments' units;
     * divided by 1000 for seconds when stopped.
     */
    private var playedDuration = 0L

    /**
     * Pairs trackPlayerBegan with trackPlayerEnded, separately from trackingStarted.
     */
    private var playerStarted = false

    init {
        addTracker(AppsFlyerTracker(appContext))
        addTracker(FacebookTracker(appContext))
        addTracker(FirebaseTracker(appContext))
    }

    /**
     * Sends Video Playing Started with title, location, position and DRM properties, then opens
     * the played-time window at time with a zero total. Calling it again before
     * trackPlayingStopped sends nothing and only moves the start mark to time.
     */
    fun trackPlayingStarted(player: AbstractPlayer, time: Int) {
        if (!trackingStarted) {
            val property = LinkedHashMap<String, Any?>()
            property.putAll(titleProperties())
            property.putAll(contentLocationMap(player))
            // time is divided by 1000 with integer division, so 65400 is reported as 65.
            property[P_VIDEO_TIME_TRACK] = time / 1000
            // Solution types other than 1 and 2 are sent as an empty string.
            property[P_DRM_SOLUTION] =
                when (DrmSolver().solutionType()) {
                    1 -> "widevine"
                    2 -> "playready"
                    else -> ""
                }
            dispatch(VideoPlayingStartedAction(), property)

            // Set time and duration
            trackingStartTime = time.toLong()
            playedDuration = 0

            // Set even when dispatch dropped the event because tracking is disabled, so the later
            // stop is still accepted.
            trackingStarted = true
        } else {
            trackingStartTime = time.toLong()
            Logger.warn("tracking start has triggered")
        }
    }

    /**
     * Does nothing for a null player or one in any state other than PLAYING.
     */
    fun trackPlayingStartedIfPlaying(time: Int, player: AbstractPlayer?) {
        if (player?.state == AbstractPlayer.PlayerState.PLAYING) {
            trackPlayingStarted(player, time)
        }
    }

    /**
     * Why playback stopped; each value maps to the action trigger of the stop event, and a null
     * reason sends an empty string.
     */
    enum class PlaybackEndReason {
        VIDEO_END,
        LEAVE,
        CAST,
        INTERRUPT,
        ERROR,
        LIMIT_DEVICE
    }

    /**
     * Closes the window opened by trackPlayingStarted and sends Video Playing Stopped with played
     * time, percentages, trigger and total duration; without an open window it only logs. action,
     * if given, is run for each tracker before the stop event itself, with the same property map.
     */
    fun trackPlayingStopped(
        player: AbstractPlayer?,
        time: Int,
        reason: PlaybackEndReason?,
        action: AnalyticsTracker.Action2?
    ) {
        if (trackingStarted) {
            val property = LinkedHashMap<String, Any?>()

            // A stop position before the start mark, as after seeking backwards, adds zero instead
            // of a negative span.
            playedDuration += max(0L, time - trackingStartTime)
            // The total divided by 1000 is passed to SecondsConverter, whose Int result is both
            // reported and added to the played-seconds user properties.
            val intDuration = SecondsConverter.toSeconds(playedDuration / 1000f)

            // The basic properties
            property.putAll(titleProperties())
            property.putAll(contentLocationMap(player))

            property[P_VIDEO_TIME_TRACK] = time / 1000
            property[P_VIDEO_PLAYED_DURATION] = intDuration
            // The episode's own duration wins when positive, then the player's. With neither,
            // totalDuration is 0, both percentages are left out and total duration is sent as 0.
            val totalDuration: Long =
                if (episode.duration > 0) {
                    episode.duration
                } else if (player != null) {
                    player.duration.toLong()
                } else {
                    0L
                }
            // Four decimals at most, formatted with US symbols, so the digits are ASCII and the
            // separator is a dot, which toFloat() can read.
            val df: NumberFormat = DecimalFormat("#.####", DecimalFormatSymbols(Locale.US))
            // Example: played 60000 of 120000 gives "0.5", so 0.5; stopping at 70000 gives
            // "0.5833" after rounding to four places. Both are capped at 1, since played time
            // summed over repeated viewing, or a position past the known duration, can exceed it.
            if (totalDuration > 0) {
                // Duration percentage
                val percentage = df.format(playedDuration.toDouble() / totalDuration.toDouble())
                val percentagef = percentage.replace(",", ".").toFloat()
                property[P_VIDEO_PLAYED_PERCENTAGE] = min(1f, percentagef)
                val stopped = df.format(time.toDouble() / totalDuration.toDouble())
                val stopedf = stopped.replace(",", ".").toFloat()
                property[P_VIDEO_STOPPED_AT_PERCENTAGE] = min(1f, stopedf)
            }

            // Action
            property[P_ACTION_TRIGGER] =
                when (reason) {
                    PlaybackEndReason.VIDEO_END -> V_VIDEO_ENDED
                    PlaybackEndReason.LEAVE -> V_LEAVE
                    PlaybackEndReason.CAST -> V_CAST
                    PlaybackEndReason.INTERRUPT -> V_INTERRUPT
                    PlaybackEndReason.ERROR -> V_ERROR
                    PlaybackEndReason.LIMIT_DEVICE -> V_LIMIT_SINGLE_DEVICE_PLAYING
                    else -> ""
                }
            // Sent in whole seconds, truncated, so 125999 becomes 125.
            property[P_VIDEO_TOTAL_DURATION] = totalDuration / 1000
            dispatch(VideoPlayingStoppedAction(action, intDuration), property)

            // Cleared even when the event was dropped, so the next trackPlayingStarted opens a
            // fresh window.
            trackingStarted = false
        } else {
            Logger.warn("tracking start has not triggered")
        }
    }

    /*
     * Non-playback actions
     */

    fun trackLearningMenuOpen() {
        // The timestamp is wall-clock time in whole seconds since the epoch.
        val property = baseProperties()
        property[P_TIME_STAMP] = System.currentTimeMillis() / 1000
        dispatch(LearningMenuOpenAction(), property)
    }

    fun trackLearningMenuClose(repeatSentencesCount: Int, repeatCount: Int) {
        val property = baseProperties()
        property[P_TIME_STAMP] = System.currentTimeMillis() / 1000
        property[P_LEARNING_TOTAL_REPEAT_SENTENCES_COUNT] = repeatSentencesCount
        property[P_LEARNING_TOTAL_REPEAT_COUNT] = repeatCount
        dispatch(LearningMenuCloseAction(), property)
    }

    fun trackLearningButtonEnable(enabled: Boolean) {
        val property = baseProperties()
        property[P_ENABLE] = enabled
        dispatch(LearningButtonEnableAction(), property)
    }

    fun trackLearningSubtitleClicked(startTime: Int, endTime: Int) {
        val property = baseProperties()
        property[P_TIME_STAMP] = System.currentTimeMillis() / 1000
        property[P_START_TIME] = startTime
        property[P_END_TIME] = endTime
        dispatch(LearningSubtitleClickedAction(), property)
    }

    /**
     * NumberFormat.getInstance uses the device's default locale and at most three fraction digits,
     * so 1.5 becomes "1.5x" in a US locale and "1,5x" where the comma is the decimal separator.
     */
    fun trackSpeedChanged(previousSpeed: Float, changedSpeed: Float) {
        val property = baseProperties()
        property[P_PREVIOUS_SPEED] = NumberFormat.getInstance().format(previousSpeed) + "x"
        property[P_CHANGED_TO_SPEED] = NumberFormat.getInstance().format(changedSpeed) + "x"
        dispatch(PlaybackSpeedChangedAction(), property)
    }

    /**
     * Sent even while tracking is disabled: tracking is switched on for this one dispatch and back
     * off afterwards. When it was already on, the flag is left unchanged.
     */
    open fun trackSubtitlesMenuShown(time: Int) {
        val property = baseProperties()
        property[P_VIDEO_TIME_TRACK] = time / 1000
        if (trackingEnabled) {
            sendSubtitlesMenuShown(property)
        } else {
            // Temporarily enable tracking so the event is sent
            setTrackingEnabled(true)
            sendSubtitlesMenuShown(property)
            setTrackingEnabled(false)
        }
    }

    fun trackSubtitlesBackgroundChanged(time: Int, enabled: Boolean) {
        val property = baseProperties()
        property[P_VIDEO_TIME_TRACK] = time / 1000
        property[P_SUBTITLE_BACKGROUND] = enabled
        dispatch(SubtitlesBackgroundChangedAction(), property)
    }

    /**
     * Sends nothing when neither the first nor the second language changed. Only the first
     * language is reported by name; the second decides only whether the type is single or double
     * subtitle.
     */
    open fun trackSubtitlesChanged(
        time: Int,
        preLang: String,
        curLang: String,
        preSecondLang: String,
        curSecondLang: String
    ) {
        // Only track when the selection actually changed
        if (preLang != curLang || preSecondLang != curSecondLang) {
            val property = baseProperties()
            property[P_VIDEO_TIME_TRACK] = time / 1000
            property[P_PREVIOUS_SUBTITLE] = subtitleOrPlaceholder(preLang)
            property[P_CHANGED_TO_SUBTITLE] = subtitleOrPlaceholder(curLang)
            property[P_SUBTITLE_TYPE] = if (curSecondLang.isEmpty()) {
                "single subtitle"
            } else {
                "double subtitle"
            }
            dispatch(SubtitlesChangedAction(), property)
        }
    }

    /**
     * An empty language string is reported as "no subtitle".
     */
    private fun subtitleOrPlaceholder(lang: String): String {
        return lang.ifEmpty {
            "no subtitle"
        }
    }

    fun trackQualityChanged(time: Int, previousResolution: String?, changedResolution: String?) {
        val property = baseProperties()
        property[P_VIDEO_TIME_TRACK] = time / 1000
        property[P_PREVIOUS_RESOLUTION] = previousResolution
        property[P_CHANGED_TO_RESOLUTION] = changedResolution
        dispatch(VideoQualityChangedAction(), property)
    }

    /**
     * Every track method ends here. While tracking is disabled the event is silently dropped;
     * otherwise base, title and empty properties are merged over the event's own map before the
     * parent dispatches it.
     */
    override fun dispatch(action: AnalyticsTracker.Action2, property: LinkedHashMap<String, Any?>) {
        if (trackingEnabled) {
            // putAll replaces values of keys already present, so for keys that both maps build,
            // such as title id, the later map wins. When an episode is set, episode name in zh
            // ends up as titleProperties' episode.name rather than the name located in the serial.
            // Keys only the event set, such as video time track, are kept.
            property.putAll(baseProperties())
            property.putAll(titleProperties())
            property.putAll(emptyProperties())
            super.dispatch(action, property)
        }
    }

    /**
     * Add new duration (VOD played, playing duration) and set the new start position.
     *
     * @param timestamp the new start position (if not specified, the current start position is
     *   kept)
     */
    fun addPlayedDuration(time: Int, timestamp: Long? = null) {
        // Adds the span from the start mark to time and moves the mark to timestamp, keeping it
        // when timestamp is null. The span is added as is, so a time before the mark lowers the
        // total. Example: mark 5000, time 20000 and timestamp 20000 add 15000 and set the mark to
        // 20000.
        if (trackingStarted) {
            playedDuration += time - trackingStartTime
            trackingStartTime = timestamp ?: trackingStartTime
        }
    }

    // Basic

    fun emptyProperties(): HashMap<String, Any?> {
        return LinkedHashMap()
    }

    /**
     * Builds the identity part of each event: episode, series and title ids and names, displayed
     * subtitle and service zone. Episode and series numbers are one-based, so the third episode of
     * the first serial, at indices 2 and 0, gives episode number 3 and series number 1. If the
     * episode is not found in the title's serials, only a warning is logged and the number and
     * series keys are left out, while episode id is still sent.
     */
    protected fun baseProperties(): LinkedHashMap<String, Any?> {
        val property = LinkedHashMap<String, Any?>()
        property[P_EPISODE_ID] = episode.id
        val serialEpisode = EpisodeLocator(title, episode)
        if (serialEpisode.isFound()) {
            property[P_EPISODE_NUMBER] = serialEpisode.episodeIndex() + 1
            property[P_EPISODE_NAME_IN_ZH] =
                title
                    .serials[serialEpisode.serialIndex()]
                    .episodes[serialEpisode.episodeIndex()]
                    .name
            property[P_SERIES_ID] = title.serials[serialEpisode.serialIndex()].id
            property[P_SERIES_NUMBER] = serialEpisode.serialIndex() + 1
            property[P_SERIES_NAME_IN_ZH] = title.serials[serialEpisode.serialIndex()].name
        } else {
            Logger.warn("Episode is not belong Title")
        }
        property[P_TITLE_ID] = title.id
        property[P_TITLE_NAME_IN_ZH] = title.name

        // Displayed subtitle
        property[P_SUBTITLE_DISPLAYED] = subtitleDisplayed

        // Service zone
        property[P_SERVICE_ZONE] = serviceZone()

        return property
    }

    /**
     * Premium or trial accounts report svod, every other account avod; subclasses may override
     * this.
     */
    protected open fun serviceZone(): String {
        return if (AccountSession.sharedInstance.isPremiumOrTrial()) {
            "svod"
        } else {
            "avod"
        }
    }

    fun trackApiError(error: ApiError, api: ApiRequest) {
        val property = baseProperties()
        property[P_API_PATH] = api.url
        property[P_API_STATUS_CODE] = error.code
        property[P_API_RESPONSE] = api.response.message
        property[P_DNS] = NetworkStatusHelper.getInstance().dnsInfo
        dispatch(ApiErrorOccurredAction(), property)
    }


    fun trackPlayerError(
        error: AbstractPlayer.ErrorType,
        errorCode: Int,
        localMessage: String?,
        offset: Long,
        quality: Int,
        audioQuality: String?,
        offline: Boolean
    ) {
        val property = baseProperties()
        property[P_CLIENT_ERROR_TYPE] = error.toString()
        property[P_CLIENT_LOCAL_MESSAGE] = localMessage
        property[P_ERROR_CODE] = errorCode
        property[P_OFFSET] = offset
        property[P_VIDEO_QUALITY] = quality
        property[P_AUDIO_QUALITY] = audioQuality
        property[P_OFFLINE] = offline
        property[P_DNS] = NetworkStatusHelper.getInstance().dnsInfo
        dispatch(PlayerErrorAction(), property)
    }

    /**
     * Sends Player Began once per pairing: later calls do nothing until trackPlayerEnded clears
     * playerStarted.
     */
    fun trackPlayerBegan(player: AbstractPlayer) {
        if (!playerStarted) {
            val property: LinkedHashMap<String, Any?> = LinkedHashMap()
            property.putAll(titleProperties())
            property.putAll(contentLocationMap(player))

            dispatch(PlayerBeganAction(), property)

            // uptimeMillis does not advance during deep sleep, so the functioned duration leaves
            // out time the device slept.
            playerStartTime = SystemClock.uptimeMillis()

            playerStarted = true
        }
    }

    /**
     * Gate read by dispatch; trackSubtitlesMenuShown flips it around its own event.
     */
    fun setTrackingEnabled(enabled: Boolean) {
        trackingEnabled = enabled
    }

    /**
     * Does nothing unless trackPlayerBegan ran since the last end.
     */
    fun trackPlayerEnded(player: AbstractPlayer) {
        if (playerStarted) {
            val property = LinkedHashMap<String, Any?>()
            property.putAll(titleProperties())
            property.putAll(contentLocationMap(player))

            // Example: began at uptime 1000000 and ended at 1095500 gives 95 seconds, truncated by
            // the integer division.
            property[P_PLAYER_FUNCTIONED_DURATION] = (SystemClock.uptimeMillis() - playerStartTime) / 1000

            dispatch(PlayerEndedAction(), property)

            playerStarted = false
        }
    }

    private fun contentLocationMap(player: AbstractPlayer?): HashMap<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        map.put(P_CONTENT_LOCATION, contentLocation(player))
        return map
    }

    /**
     * A null player or empty url gives an empty string; otherwise non-HTTP sources count as local
     * and the rest as streaming.
     */
    private fun contentLocation(player: AbstractPlayer?): String {
        return if (player == null || player.url.isEmpty()) {
            ""
        } else if (player.isNonHttpSource) "local" else "streaming"
    }

    private fun sendSubtitlesMenuShown(property : LinkedHashMap<String, Any?>) {
        dispatch(SubtitlesMenuShownAction(), property)
    }

    /* Actions */

    class SubtitlesMenuShownAction : AnalyticsTracker.Action2 {
        override fun track(tracker: EventTracker, property: LinkedHashMap<String, Any?>) {
            tracker.trackEvent("Video Subtitles Menu Shown", property)
        }
    }

    class SubtitlesBackgroundChangedAction : AnalyticsTracker.Action2 {
        override fun track(tracker: EventTracker, property: LinkedHashMap<String, Any?>) {
            tracker.trackEvent("Video Subtitles Background Changed", property)
        }
    }

    class SubtitlesChangedAction : AnalyticsTracker.Action2 {
        override fun track(tracker: EventTracker, property: LinkedHashMap<String, Any?>) {
            tracker.trackEvent("Video Subtitles Changed", property)
        }
    }

    class PlaybackSpeedChangedAction : AnalyticsTracker.Action2 {
        override fun track(tracker: EventTracker, property: LinkedHashMap<String, Any?>) {
            tracker.trackEvent("Playing Speed Changed", property)
        }
    }

    class VideoQualityChangedAction : AnalyticsTracker.Action2 {
        override fun track(tracker: EventTracker, property: LinkedHashMap<String, Any?>) {
            tracker.trackEvent("Video Quality Changed", property)
        }
    }

    /**
     * Deferred trackers are armed before trackEvent, as in the stopped and began actions; the
     * other actions here do not arm them.
     */
    class VideoPlayingStartedAction : AnalyticsTracker.Action2 {
        override fun track(tracker: EventTracker, property: LinkedHashMap<String, Any?>) {
            if (tracker is DeferredTracker) {
                tracker.arm()
            }
            tracker.trackEvent("Video Playing Started", property)
        }
    }

    /**
     * Wraps the stop event so that an extra action, if any, and the cumulative played-seconds user
     * properties are handled per tracker together with it.
     */
    class VideoPlayingStoppedAction(
        private val previous: AnalyticsTracker.Action2?,
        private val playedSeconds: Int
    ) : AnalyticsTracker.Action2 {
        override fun track(tracker: EventTracker, property: LinkedHashMap<String, Any?>) {
            // The extra action runs first and receives the same property map, so anything it adds
            // to the map is sent with the stop event.
            previous?.track(tracker, property)

            // Both user properties grow by the played seconds computed in trackPlayingStopped.
            tracker.incrementUserProperty("total video seconds played", playedSeconds)
            tracker.incrementUserProperty("total video seconds played on Android", playedSeconds)

            if (tracker is DeferredTracker) {
                tracker.arm()
            }
            tracker.trackEvent("Video Playing Stopped", property)
        }
    }

    class LearningMenuOpenAction : AnalyticsTracker.Action2 {
        override fun track(tracker: EventTracker, property: LinkedHashMap<String, Any?>) {
            tracker.trackEvent("Player Learning Menu Open", property)
        }
    }

    class LearningSubtitleClickedAction : AnalyticsTracker.Action2 {
        override fun track(tracker: EventTracker, property: LinkedHashMap<String, Any?>) {
            tracker.trackEvent("Player Learning Subtitle Clicked", property)
        }
    }

    class LearningMenuCloseAction : AnalyticsTracker.Action2 {
        override fun track(tracker: EventTracker, property: LinkedHashMap<String, Any?>) {
            tracker.trackEvent("Player Learning Menu Close", property)
        }
    }

    class LearningButtonEnableAction : AnalyticsTracker.Action2 {
        override fun track(tracker: EventTracker, property: LinkedHashMap<String, Any?>) {
            tracker.trackEvent("Player Learning Button Enable", property)
        }
    }

    class PlayerErrorAction : AnalyticsTracker.Action2 {
        override fun track(tracker: EventTracker, property: LinkedHashMap<String, Any?>) {
            tracker.trackEvent("Player Error Occurred", property)
        }
    }

    class ApiErrorOccurredAction : AnalyticsTracker.Action2 {
        override fun track(tracker: EventTracker, property: LinkedHashMap<String, Any?>) {
            tracker.trackEvent("Player Error Occurred", property)
        }
    }

    /**
     * Both counters grow by one per began event, before deferred trackers are armed and the event
     * is sent.
     */
    class PlayerBeganAction : AnalyticsTracker.Action2 {
        override fun track(tracker: EventTracker, property: LinkedHashMap<String, Any?>) {
            tracker.incrementUserProperty("total player began times", 1)
            tracker.incrementUserProperty("total player began times on Android", 1)

            if (tracker is DeferredTracker) {
                tracker.arm()
            }
            tracker.trackEvent("Player Began", property)
        }
    }

    class PlayerEndedAction : AnalyticsTracker.Action2 {
        override fun track(tracker: EventTracker, property: LinkedHashMap<String, Any?>) {
            tracker.incrementUserProperty("total player ended times", 1)
            tracker.incrementUserProperty("total player ended times on Android", 1)

            tracker.trackEvent("Player Ended", property)
        }
    }

    companion object {
        // General properties
        private const val P_VIDEO_TIME_TRACK: String = "video time track"
        private const val P_SUBTITLE_DISPLAYED = "subtitle displayed"
        private const val P_CONTENT_LOCATION = "content location"
        private const val P_SUBTITLE_TYPE = "subtitle type"
        private const val P_PREVIOUS_SUBTITLE = "previous subtitle"
        private const val P_CHANGED_TO_SUBTITLE = "changed to subtitle"
        private const val P_SERVICE_ZONE = "service zone"

        // Playing Joint
        private const val P_EPISODE_ID = "episode id"
        private const val P_EPISODE_NUMBER = "episode number"
        private const val P_EPISODE_NAME_IN_ZH = "episode name in zh"
        private const val P_SERIES_ID = "series id"
        private const val P_SERIES_NUMBER = "series number"
        private const val P_SERIES_NAME_IN_ZH = "series name in zh"
        private const val P_TITLE_ID = "title id"
        private const val P_TITLE_NAME_IN_ZH = "title name in zh"

        // Playing Stopped
        private const val P_VIDEO_PLAYED_DURATION = "video played duration"
        private const val P_VIDEO_PLAYED_PERCENTAGE = "video played percentage"
        private const val P_VIDEO_STOPPED_AT_PERCENTAGE = "video stopped at percentage"
        private const val P_ACTION_TRIGGER = "action trigger"
        private const val P_VIDEO_TOTAL_DURATION = "video total duration"

        private const val V_VIDEO_ENDED: String = "video ended"
        private const val V_LEAVE: String = "leave"
        private const val V_CAST: String = "cast"
        private const val V_INTERRUPT: String = "interrupt"
        private const val V_ERROR: String = "error"
        private const val V_LIMIT_SINGLE_DEVICE_PLAYING: String = "limit single device playing"

        // Playback error
        private const val P_API_PATH: String = "api path"
        private const val P_API_STATUS_CODE: String = "api status code"
        private const val P_API_RESPONSE: String = "api response"
        private const val P_CLIENT_ERROR_TYPE: String = "client error type"
        private const val P_CLIENT_LOCAL_MESSAGE: String = "client local message"
        private const val P_ERROR_CODE: String = "error code"
        private const val P_OFFSET: String = "offset"
        private const val P_VIDEO_QUALITY: String = "video quality"
        private const val P_AUDIO_QUALITY: String = "audio quality"
        private const val P_OFFLINE: String = "offline"
        private const val P_DNS: String = "dns"

        // DRM
        private const val P_DRM_SOLUTION: String = "drm solution"

        // Subtitle background changed
        private const val P_SUBTITLE_BACKGROUND: String = "subtitle background"

        // learning
        private const val P_ENABLE: String = "enable"

        // Learning menu
        private const val P_TIME_STAMP: String = "timestamp"

        // Learning menu close
        private const val P_LEARNING_TOTAL_REPEAT_SENTENCES_COUNT: String =
            "total repeat sentences count"
        private const val P_LEARNING_TOTAL_REPEAT_COUNT: String = "total repeat count"

        // Learning subtitle
        private const val P_START_TIME: String = "from"
        private const val P_END_TIME: String = "to"

        // Changed speed
        private const val P_PREVIOUS_SPEED: String = "previous speed"
        private const val P_CHANGED_TO_SPEED: String = "changed to speed"

        // Title/Player
        private const val P_PLAYER_FUNCTIONED_DURATION: String = "player functioned duration"

        private const val P_PREVIOUS_RESOLUTION: String = "previous resolution"
        private const val P_CHANGED_TO_RESOLUTION: String = "changed to resolution"
    }

}

/*
 * Wraps an ExoPlayer instance for DASH playback with DRM, optional IMA ads and two simultaneous
 * subtitle tracks, and reports progress, errors and user choices to an analytics tracker and to
 * host callbacks. Construction only stores PlayerParameters. preparePlayback or updateParameters
 * starts initializePlayer, which builds the track selector, creates a DRM session manager on an IO
 * coroutine and then hands off to playerSetupCoroutine on the main thread. Once a player exists,
 * setupPlayerView attaches the output and prepareMediaSource builds the cached, optionally
 * ad-wrapped source and seeks to the saved offset. PlayerListener applies stored subtitle, audio
 * and quality choices once per prepare and drives a position poller while ready; lifecycle
 * callbacks pause, resume and release the player, and one download cache in the companion object
 * is shared by every instance.
 */
package com.belvodex.kktv.sharelibrary.library.player

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaCodec
import android.net.Uri
import android.os.Handler
import android.util.Pair
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import analytics.VideoPlaybackTracker
import account.AccountSession
import app.extensions.getMaxVolume
import app.extensions.getVolume
import app.model2.Tags
import app.playback2.MediaSessionManager
import app.playback2.BasePlaybackController
import app.subtitle.EpisodeBuilder
import app.subtitle.PsshKeySetIdStore
import app.subtitle.SubtitleRenderersFactory
import app.util.Logger
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.PlaybackPreparer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.RendererCapabilities
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSession
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.drm.KeysExpiredException
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.drm.kkdrm.KKDRMSessionManager
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.offline.FilteringManifestParser
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.ads.AdsLoader
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride
import com.google.android.exoplayer2.trackselection.FixedTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.trackselection.TrackSelectionUtil
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.FileDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.ErrorMessageProvider
import com.google.android.exoplayer2.util.Util
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer.ErrorType
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer.PlayerState
import download.DownloadRequest
import network.NetworkStatusHelper
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class KKTVExoPlayer(param: PlayerParameters) : AbstractPlayer(), LifecycleObserver, PlaybackPreparer {

    /**
     * When set, requestInitialize passes initializePlayer to this callback and lets it decide when
     * to run; when null, initialization runs immediately.
     */
    var readyCallback: ReadyCallback? = null
    /**
     * Job of the IO coroutine started by initializePlayer. release cancels it, and the
     * ensureActive check inside the job stops a cancelled job from reaching player setup.
     */
    var initJob: Job? = null
        private set

    /**
     * updateParameters replaces this whole object. Every derived getter below re-reads it, so
     * values such as licenseUrl always come from the latest parameters.
     */
    internal var parameters = param
    private var imaAdsLoader: ImaAdsLoader? = null
    internal var adsManager: AdsManager? = null
    internal var exoPlayer: SimpleExoPlayer? = null
    internal var drmManager: DrmSessionManager<FrameworkMediaCrypto>? = null
    /**
     * Owned here: createWidevineManager releases the previous instance before creating a new one,
     * and releasePlayer releases it at teardown.
     */
    private var mediaDrm: FrameworkMediaDrm? = null
    private var mediaSource: MediaSource? = null

    /**
     * Set by prepareMediaSource before any media source is built; createMediaSource2 needs it
     * non-null for DASH, SmoothStreaming and HLS.
     */
    private var dataSourceFactory: DataSource.Factory? = null
    /**
     * Created in initializePlayer and set to null by releasePlayer. While it is null,
     * applyTrackSelection and selectVideoQuality return without changes, but selectAudioTrack
     * throws.
     */
    internal var trackSelector: DefaultTrackSelector? = null

    internal var playerListener: PlayerListener? = null

    /**
     * Set by pausePlayback and cleared by startPlayback and setupPlayerView. getState uses it to
     * split READY into PAUSED and PLAYING, independent of playWhenReady.
     */
    private var paused = false
    /**
     * Snapshot of getState, taken on an unpaused READY or when pauseAndUnregister pauses. onResume
     * restarts playback only if this reads PLAYING.
     */
    private var playbackState = PlayerState.UNKNOWN
    private var currentLanguage = ""
    /**
     * Height of the latest selected video format from onTracksChanged, sent with player error
     * reports; 0 until a video track has been selected.
     */
    private var videoHeight = 0L

    internal val context2: Context get() = parameters.context
    /**
     * Reads the device id from the playback info; createDrmSessionManager combines it with
     * customData into the DRM custom data map.
     */
    private val authToken: String get() = parameters.playbackInfo.deviceId
    /**
     * Map taken from the playback info's subtitleUrls; each entry is sent as a request property on
     * license requests.
     */
    private val headers: HashMap<String, String>? get() = parameters.playbackInfo.subtitleUrls
    private val licenseUrl: String get() = parameters.playbackInfo.drmLicenseUrl
    private val playingEpisode: Episode get() = parameters.playbackInfo.episode
    private val customData get() = parameters.playbackInfo.playbackToken
    /**
     * With a SurfaceView, ads render into its parent ViewGroup and no overlay views are declared.
     * Otherwise the PlayerView is the provider, so one of the two must be non-null or the !!
     * throws.
     */
    private val adViewProvider: AdsLoader.AdViewProvider
        get() =
            if (parameters.surfaceView != null) object : AdsLoader.AdViewProvider {
                override fun getAdOverlayViews(): Array<View> {
                    return arrayOf()
                }

                override fun getAdViewGroup(): ViewGroup {
                    return parameters.surfaceView!!.parent as ViewGroup
                }
            } else parameters.playerView!!


    /**
     * Cue points from the loaded ads manager. AD_BREAK_ENDED trims them, and every change is
     * forwarded to adsListener.
     */
    private var adCuePoints: List<Float>? = null

    /**
     * Set on the first READY state after a reset; PlayerListener.reset clears it for each new
     * prepare.
     */
    var started = false
    /**
     * True from CONTENT_PAUSE_REQUESTED until CONTENT_RESUME_REQUESTED, the span in which IMA
     * holds content paused for an ad break.
     */
    var adPlaying = false

    var eventLogger: MediaSessionManager? = null
        private set
    var playbackCallback: BasePlaybackController? = null
    var subtitleListener: SubtitleListener? = null
    private var trackingEnabled = true

    /**
     * pauseAndUnregister pauses only when this lambda is set and returns true. When it is null or
     * returns false, playback keeps running and only the headset receiver is unregistered.
     */
    var pipCheck: (() -> Boolean)? = null

    /**
     * Translates IMA ad events into AdsListener calls and tracks the current break type and the
     * number of ads started. prepareMediaSource creates a new handler each time, so adIndex starts
     * again at zero for each prepared source.
     */
    inner class AdEventHandler : AdEvent.AdEventListener {
        /**
         * Counts STARTED events across every break of this source; it is not reset between breaks.
         */
        private var adIndex = 0
        var adBreakType = "preroll"
            private set
        /**
         * Cleared by a LOG event whose errorCode is "403" and set again at each break start. If it
         * is still false when content resumes, the ads loader is released.
         */
        private var adsEnabled = true
        override fun onAdEvent(event: AdEvent?) {
            when (event?.type) {
                AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> {
                    // The break type comes from the content position at pause, with a 10 ms
                    // margin: at 5 ms it is preroll, within 10 ms of the duration it is postroll,
                    // and anything else is midroll. Without a player the position is 0, so the
                    // duration branch is never evaluated.
                    val position = exoPlayer?.currentPosition ?: 0L
                    adBreakType =
                        if (position < 10) "preroll"
                        else if (position > exoPlayer?.duration!! - 10) "postroll"
                        else "midroll"
                    adPlaying = true
                    adsEnabled = true
                    parameters.adsListener?.onAdBreakStarted(adBreakType)
                }
                AdEvent.AdEventType.CONTENT_RESUME_REQUESTED -> {
                    adPlaying = false
                    if (!adsEnabled) {
                        imaAdsLoader?.release()
                    }
                    val currentPosition = exoPlayer?.currentPosition?.toInt() ?: 0
                    parameters.adsListener?.onContentResumed(
                        adBreakType,
                        "ad video ended",
                        currentPosition,
                        adIndex
                    )
                }
                AdEvent.AdEventType.STARTED -> {
                    // Incremented before the listener is notified, so completion, skip and click
                    // events for the first ad report index 1.
                    adIndex++
                    parameters.adsListener?.onAdStarted(adBreakType, event.ad)
                }
                AdEvent.AdEventType.COMPLETED -> {
                    val currentPosition = exoPlayer?.currentPosition?.toInt() ?: 0
                    parameters.adsListener?.onAdInteraction(
                            adBreakType,
                            "ad video ended",
                            currentPosition,
                            adIndex,
                            event.ad
                    )
                }
                AdEvent.AdEventType.SKIPPED -> {
                    val currentPosition = exoPlayer?.currentPosition?.toInt() ?: 0
                    parameters.adsListener?.onAdInteraction(
                        adBreakType,
                        "ad video skipped",
                        currentPosition,
                        adIndex,
                        event.ad
                    )
                }
                AdEvent.AdEventType.CLICKED -> {
                    val currentPosition = exoPlayer?.currentPosition?.toInt() ?: 0
                    parameters.adsListener?.onAdInteraction(
                        adBreakType,
                        "ad video clicked",
                        currentPosition,
                        adIndex,
                        event.ad
                    )
                }
                AdEvent.AdEventType.AD_BUFFERING -> {
                    // Each AD_BUFFERING event launches adProgressCoroutine in a new scope of its
                    // own. That scope is not tied to initJob, so release does not cancel it.
                    CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
                        this@KKTVExoPlayer.adProgressCoroutine()
                    }
                }
                AdEvent.AdEventType.AD_BREAK_ENDED -> {
                    // List minus removes only the first 0f entry, which drops the preroll cue once
                    // a break ends. For example, [0.0, 600.0] becomes [600.0], and a list without
                    // 0f stays unchanged.
                    adCuePoints = adCuePoints?.let { it - 0f }
                    parameters.adsListener?.onAdCuePointsChanged(adCuePoints)
                }
                AdEvent.AdEventType.LOG -> {
                    // Only the errorCode entry of LOG events is read, and it is compared as the
                    // string "403".
                    val error = event.adData["errorCode"]
                    if (error == "403") {
                        adsEnabled = false
                    }
                }
                else -> {}
            }

        }
    }

    /**
     * Holds -1 until the first prepare, then the offset that was sought to, or 0.
     * onPlayerStateChanged reports a playing start only when the READY position is within 3000 ms
     * of it.
     */
    private var resumePosition = -1L

    override fun getUrl() = parameters.getPreparedUri()

    override fun getDuration() = exoPlayer?.duration?.toInt() ?: 0

    override fun getPosition() = exoPlayer?.currentPosition?.toInt() ?: 0

    /**
     * ENDED and IDLE both map to STOPPED, BUFFERING maps to INITIALIZING, and READY maps to PAUSED
     * or PLAYING depending on the local paused flag.
     */
    override fun getState(): PlayerState {
        if (exoPlayer == null) return PlayerState.UNKNOWN
        return when (exoPlayer!!.playbackState) {
            Player.STATE_ENDED -> PlayerState.STOPPED
            Player.STATE_BUFFERING -> PlayerState.INITIALIZING
            Player.STATE_IDLE -> PlayerState.STOPPED
            Player.STATE_READY -> if (paused) PlayerState.PAUSED else PlayerState.PLAYING
            else -> PlayerState.UNKNOWN
        }
    }

    override fun getPlaybackSpeed() = exoPlayer?.volume?.toDouble() ?: 1.0

    /**
     * Does nothing without a player or when the speed is unchanged. Otherwise it reports the old
     * and new speed, applies the new speed with pitch 1 and stores it in parameters.
     */
    fun setPlaybackSpeed(speed: Float) {
        if (exoPlayer != null && exoPlayer!!.playbackParameters.speed != speed) {
            parameters.analytics?.trackSpeedChanged(
                    exoPlayer!!.playbackParameters.speed,
                    speed
            )
            exoPlayer!!.playbackParameters = PlaybackParameters(speed, 1f)
            parameters.playbackSpeed = speed
        }
    }

    override fun play() {
        onPause()
    }

    /**
     * Takes the same path as the ON_RESUME lifecycle callback, which also registers the headset
     * receiver.
     */
    override fun resume() {
        onResume()
    }

    /**
     * Removes the selection override for one renderer index and track-group array, so the selector
     * again chooses that renderer's tracks on its own.
     */
    private fun clearTrackOverride(exoPlayerView: KKTVExoPlayer, type: Int, trackGroup: TrackGroupArray) {
        val parameters = exoPlayerView.trackSelector!!.buildUponParameters()
        parameters.clearSelectionOverride(type, trackGroup)
        exoPlayerView.trackSelector!!.setParameters(parameters.build())
    }

    /**
     * Lets a host postpone player creation: runWhenReady receives the initialization step and
     * decides when to run it.
     */
    interface ReadyCallback {
        fun runWhenReady(callback: () -> Unit)
    }

    /**
     * Property initializers and init blocks run in declaration order, so parameters, declared
     * above, is already set when context2 is read here.
     */
    private val userAgent = Util.getUserAgent(context2, "Android")
    private val subtitleTracks = ArrayList<Tags>()

    /**
     * Builds one Tags entry per entry of the episode's subtitle map, once at construction;
     * updateParameters does not rebuild the list.
     */
    init {
        playingEpisode.subtitleUrls.forEach {
            subtitleTracks.add(Tags("", it.key, it.value))
        }
    }

    private fun requestInitialize() {
        if (readyCallback != null) {
            readyCallback!!.runWhenReady { initializePlayer() }
        } else {
            initializePlayer()
        }
    }


    /**
     * There are two paths. Without a player, it configures the view, builds the subtitle renderer
     * factory and the track selector, creates the DRM manager off the main thread and then
     * continues on the main thread. With a player already present, it only reattaches the output
     * and prepares the media again.
     */
    private fun initializePlayer() {
        if (exoPlayer == null) {
            // The built-in subtitle view is hidden; the renderer factory below forwards cue text
            // to subtitleListener's secondary line.
            parameters.playerView?.subtitleView?.visibility = View.GONE
            parameters.playerView?.setErrorMessageProvider(PlaybackErrorMessageProvider())
            parameters.playerView?.requestFocus()

            val subtitleRenderersFactory = SubtitleRenderersFactory(context2, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER) { cues ->
                val listener = subtitleListener
                // Only the first cue's text is forwarded. An empty cue list, or a cue with no text,
                // clears the secondary line with "".
                listener?.onSecondarySubtitle(if (cues.isNotEmpty()) cues[0].text?.toString() ?: "" else "")
            }

            // Built on the calling thread before the coroutine starts; its size limits come from
            // maxHeight and selectedHeight as they are at this moment.
            trackSelector = createTrackSelector()

            val coroutineExceptionHandler = CoroutineErrorHandler(CoroutineExceptionHandler)
            initJob = CoroutineScope(Dispatchers.IO + SupervisorJob() + coroutineExceptionHandler)
                    .launch {
                        // createDrmSessionManager suspends until it resumes with a manager, and
                        // anything it throws reaches the scope's exception handler.
                        drmManager = createDrmSessionManager()
                        if (drmManager == null) {
                            initJob?.cancel()
                        } else {
                            // Throws if release cancelled the job while the DRM manager was being
                            // built, so a released player is not set up.
                            ensureActive()
                            // the player itself is created and attached on the main thread
                            withContext(Dispatchers.Main) {
                                playerSetupCoroutine(subtitleRenderersFactory, this)
                            }
                        }
                    }
        } else {
            setupPlayerView()
        }
    }

    /**
     * The PlayerView shows this message for playback errors; the pair's first value is always 0,
     * and the text includes the exception message.
     */
    inner class PlaybackErrorMessageProvider : ErrorMessageProvider<ExoPlaybackException> {
        override fun getErrorMessage(throwable: ExoPlaybackException): Pair<Int, String> {
            return Pair.create(0, "error, ${throwable.message}")
        }
    }

    /**
     * Reacts to player events. It applies stored subtitle, audio and quality choices when tracks
     * appear, classifies errors for analytics and callbacks, and starts or stops the position
     * poller as the state changes. reset runs before each prepare so these choices are applied
     * again for the new source.
     */
    inner class PlayerListener : Player.EventListener {
        /**
         * Each group field becomes non-null once its selection has been applied. onTracksChanged
         * only selects while the field is still null, so each choice is made at most once per
         * reset.
         */
        var primaryGroup: TrackGroup? = null
        var secondaryGroup: TrackGroup? = null
        var audioGroup: TrackGroup? = null
        private var overrideApplied = false
        private var playerState = Player.STATE_IDLE
        private var wasBuffering = false
        /**
         * A Handler built without a Looper binds to the looper of the thread that creates the
         * listener, so the poller runs on that thread.
         */
        internal val handler = Handler()
        private var lastState = PlayerState.UNKNOWN

        /**
         * Posted by restartPolling and removed by stopPolling; it is only posted while the last
         * recorded state is READY.
         */
        private val positionPoller = CuePointRunnable(this@KKTVExoPlayer, this)

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}

        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
            // Nothing is applied while either the track groups or the selections are empty.
            if (trackGroups.length > 0 && trackSelections.length > 0) {
                // The stored primary language is looked up on every call, but it is selected only
                // while primaryGroup is still null.
                val primaryGroup = findTrackGroupByLanguage(trackGroups, parameters.primaryLanguage)
                if (this.primaryGroup == null && primaryGroup != null) {
                    val lang = primaryGroup.getFormat(0).language!!
                    this@KKTVExoPlayer.selectPrimarySubtitle(lang)
                }
                val secondaryGroup = findTrackGroupByLanguage(trackGroups, parameters.secondaryLanguage)
                if (this.secondaryGroup == null && secondaryGroup != null) {
                    val lang = secondaryGroup.getFormat(0).language!!
                    this@KKTVExoPlayer.selectSecondarySubtitle(lang)
                }
                val audioTrackGroup = findAudioTrackGroup(trackGroups, parameters.audioLanguage)
                if(audioGroup == null && audioTrackGroup != null) {
                    audioGroup = trackGroups.get(1)
                    selectAudioTrack(parameters.audioLanguage)
                }

                // Video is detected only from the first group's container MIME type; when that
                // type lacks "video", no format change is reported.
                val isVideo = if (trackSelections.length > 0) {
                    trackGroups.get(0).getFormat(0).containerMimeType?.contains("video") ?: false
                } else false

                if (isVideo) {
                    val format = trackSelections.get(0)?.selectedFormat
                    playbackCallback?.onVideoFormatChanged(
                        format?.bitrate?.toLong() ?: 0L,
                        format?.height?.toLong() ?: 0L
                    )
                    videoHeight = format?.height?.toLong() ?: 0L
                }

                // The stored quality is applied once per reset. It applies only when a specific
                // height was chosen (not -1) and the first selection is adaptive rather than
                // fixed.
                if (trackSelections.get(0) !is FixedTrackSelection && !overrideApplied && isVideo
                        && parameters.selectedHeight != -1) {
                    overrideApplied = true
                    selectVideoQuality(parameters.selectedHeight)
                }
            }
        }

        /**
         * Called by prepareMediaSource before each prepare, so the next track and state callbacks
         * reapply choices and treat the next READY as a first start.
         */
        fun reset() {
            overrideApplied = false
            primaryGroup = null
            secondaryGroup = null
            audioGroup = null
            playerState = Player.STATE_IDLE
            started = false
            lastState = PlayerState.UNKNOWN
        }

        /**
         * Removing the poller first keeps at most one queued. Nothing is posted unless the last
         * recorded state is READY.
         */
        fun restartPolling() {
            stopPolling()
            if (playerState == Player.STATE_READY) {
                handler.post(positionPoller)
            }
        }

        fun stopPolling() {
            handler.removeCallbacks(positionPoller)
        }

        /**
         * Sorts the error into a type and a numeric code. Source errors get code 0, with
         * INVALID_DRM when playReady is off and MPD when it is on. Renderer format rejections get
         * INVALID_DRM with code 1. Crypto errors keep the codec's own code, and missing or expired
         * keys count as DRM. DRM session errors are DRM with code 2 for expired keys and 1
         * otherwise. Other renderer errors get code 1. Any other error type stays UNKNOWN with
         * code 2.
         */
        override fun onPlayerError(error: ExoPlaybackException) {
            var errorType = ErrorType.UNKNOWN
            var errorCode = 2
            when (error.type) {
                ExoPlaybackException.TYPE_SOURCE -> {
                    errorType = if (!parameters.playReady) ErrorType.INVALID_DRM else ErrorType.MPD
                    errorCode = 0
                }
                ExoPlaybackException.TYPE_RENDERER -> {
                    when (error.rendererFormatSupport) {
                        RendererCapabilities.FORMAT_UNSUPPORTED_TYPE,
                        RendererCapabilities.FORMAT_UNSUPPORTED_SUBTYPE,
                        RendererCapabilities.FORMAT_UNSUPPORTED_DRM -> {
                            errorType = ErrorType.INVALID_DRM
                            errorCode = 1
                        }
                        else -> {
                            val cause = error.cause
                            errorType = when (cause) {
                                is MediaCodec.CryptoException -> {
                                    errorCode = cause.errorCode
                                    when (cause.errorCode) {
                                        MediaCodec.CryptoException.ERROR_NO_KEY,
                                        MediaCodec.CryptoException.ERROR_KEY_EXPIRED -> ErrorType.DRM
                                        else -> if (!parameters.playReady) ErrorType.INVALID_DRM else ErrorType.DECODER
                                    }
                                }
                                is DrmSession.DrmSessionException -> {
                                    when (cause.cause) {
                                        is KeysExpiredException -> {
                                            errorCode = 2
                                            ErrorType.DRM
                                        }
                                        else -> {
                                            errorCode = 1
                                            ErrorType.DRM
                                        }
                                    }
                                }
                                else -> {
                                    errorCode = 1
                                    if (!parameters.playReady) ErrorType.INVALID_DRM else ErrorType.DECODER
                                }
                            }
                        }
                    }
                }
            }
            // When the device is offline and no local episode is set, every error is reported as
            // NET whatever its class; the code computed above is kept.
            if (!NetworkStatusHelper.getInstance().isOnline && parameters.episode == null) {
                errorType = ErrorType.NET
            }

            // Reports the error, then a stop with reason ERROR, and only then hands the error to
            // playbackCallback.
            parameters.analytics?.trackPlayerError(
                    errorType,
                    errorCode,
                    error.message,
                    exoPlayer?.currentPosition ?: 0L,
                    videoHeight.toInt(),
                    currentLanguage,
                    parameters.episode != null
            )
            parameters.analytics?.trackPlayingStopped(
                    this@KKTVExoPlayer,
                    exoPlayer?.currentPosition?.toInt() ?: 0,
                    VideoPlaybackTracker.PlaybackEndReason.ERROR,
                    null
            )
            playbackCallback?.onPlaybackError(errorType, errorCode, error.message, error)
        }

        /**
         * ready is the player's playWhenReady flag and playerState is the ExoPlayer playback
         * state.
         */
        override fun onPlayerStateChanged(ready: Boolean, playerState: Int) {
            // The screen stays on in every state except ENDED, including IDLE and a paused READY.
            parameters.playerView?.keepScreenOn = playerState != Player.STATE_ENDED
            parameters.surfaceView?.keepScreenOn = playerState != Player.STATE_ENDED

            this.playerState = playerState
            when (playerState) {
                Player.STATE_ENDED -> {
                    // Falls back to the episode's duration when there is no player.
                    val pos = (exoPlayer?.currentPosition ?: parameters.playbackInfo.episode.duration).toInt()
                    parameters.analytics?.trackPlayingStopped(
                            this@KKTVExoPlayer,
                            pos,
                            VideoPlaybackTracker.PlaybackEndReason.VIDEO_END,
                            null
                    )
                    playbackCallback?.onPrepared()
                    stopPolling()
                }
                Player.STATE_READY -> {
                    if (wasBuffering) {
                        wasBuffering = false
                        playbackCallback?.onSeekStarted()
                    }
                    if (!started) {
                        started = true
                        playbackCallback?.onError()
                    }
                    // Runs only while not locally paused. It snapshots the state, reports a start
                    // when the position is near the resume point, and restarts polling. For
                    // example, with resumePosition 40000 a position of 41500 differs by 1500,
                    // under 3000, so the start is tracked; a position of 50000 is not.
                    if (!paused) {
                        playbackState = getState()
                        val p = exoPlayer?.currentPosition?.toInt() ?: 0
                        if (resumePosition < 0L || abs(p - resumePosition) < 3000) {
                            parameters.analytics?.trackPlayingStartedIfPlaying(p, this@KKTVExoPlayer)

                            // With playWhenReady false, startPlayback is called, so reaching READY
                            // while not locally paused always starts playback.
                            if (!ready) {
                                startPlayback()
                            }
                        }
                        restartPolling()
                    }
                }
                // Buffering stops the poller and sets wasBuffering, so the next READY emits its
                // matching callback once.
                Player.STATE_BUFFERING -> {
                    wasBuffering = true
                    playbackCallback?.onSeekFinished()
                    stopPolling()
                }
                Player.STATE_IDLE -> stopPolling()
            }
            // Passes both the new and the previous mapped state. lastState is updated afterwards,
            // so each call sees the value from the call before it.
            playbackCallback?.onStateChanged(getState(), lastState)
            lastState = getState()
        }
    }

    /**
     * With playReady set, it builds the PlayReady manager directly. Otherwise it tries Widevine
     * and falls back to PlayReady when the device reports Widevine as unsupported. Both paths get
     * the same license URL, headers and custom data map built from the playback token and the
     * device id.
     */
    private suspend fun createDrmSessionManager(): DrmSessionManager<FrameworkMediaCrypto> = suspendCoroutine {
        val customDataMap = EpisodeBuilder().buildCustomData(customData, authToken)

        if (parameters.playReady) {
            it.resume( createPlayReadyManager(C.PLAYREADY_UUID, licenseUrl, headers, customDataMap, false))
            return@suspendCoroutine
        }

        try {
            it.resume( createWidevineManager(C.WIDEVINE_UUID, licenseUrl, headers, customDataMap, false))
        } catch (e: UnsupportedDrmException) {
            it.resume( createPlayReadyManager(C.PLAYREADY_UUID, licenseUrl, headers, customDataMap, false))
        }
    }

    /**
     * Puts HTTP under DefaultDataSourceFactory, which also serves file, asset and content URIs,
     * and wraps the result in the download cache.
     */
    private fun createDataSourceFactory(context: Context, cache: Cache): DataSource.Factory {
        val upstreamFactory = DefaultDataSourceFactory(context, createHttpDataSourceFactory())
        return createCacheDataSourceFactory(upstreamFactory, cache)
    }

    /**
     * The license callback sends all custom data entries joined as key=value pairs with & in an
     * X-Custom-Data header, and each entry of headers as its own request property. For {a=1, b=2}
     * the header is a=1&b=2, in the map's iteration order.
     */
    @Throws(UnsupportedDrmException::class)
    private fun createWidevineManager(uuid: UUID, url: String, headers: HashMap<String, String>?,
                                      customData: HashMap<String, String>?, multiSession: Boolean)
            : DefaultDrmSessionManager<FrameworkMediaCrypto> {
        val factory = createHttpDataSourceFactory()
        val httpMediaDrmCallback = HttpMediaDrmCallback(url, factory)
        val sb = StringBuilder()
        customData?.forEach { (key, value) ->
            sb.append(if (sb.isEmpty()) "" else "&")
                .append(key)
                .append('=')
                .append(value)
        }
        // With an empty or null map the header is still set, to an empty string.
        httpMediaDrmCallback.setKeyRequestProperty("X-Custom-Data", sb.toString())
        headers?.forEach { (key, value) ->
            httpMediaDrmCallback.setKeyRequestProperty(key, value)
        }
        // Releases any earlier MediaDrm before replacing it, so repeated initialization keeps only
        // one open.
        mediaDrm?.release()
        mediaDrm = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID)

        val drmSessionManager = DefaultDrmSessionManager(
            uuid,
            mediaDrm!!,
            httpMediaDrmCallback,
            customData,
            multiSession
        )
        drmSessionManager.setKeySetIdsUtils(PsshKeySetIdStore(context2))
        // Marks the session as local when an episode is set, the same test the class uses
        // elsewhere to separate downloaded playback from streaming.
        drmSessionManager.setIsLocalUrl(parameters.episode != null)
        return drmSessionManager
    }

    /**
     * Each call returns a fresh factory; all of them share the same user agent.
     */
    private fun createHttpDataSourceFactory(): HttpDataSource.Factory {
        return DefaultHttpDataSourceFactory(userAgent)
    }

    /**
     * The PlayReady path uses a custom session manager that takes headers and custom data as maps
     * rather than as a joined header string.
     */
    private fun createPlayReadyManager(uuid: UUID, url: String, headers: HashMap<String, String>?,
                                       customData: HashMap<String, String>?, multiSession: Boolean)
                : KKDRMSessionManager<FrameworkMediaCrypto> {
        return KKDRMSessionManager(context2, url, uuid, null, customData, headers, multiSession)
    }

    /**
     * Factory that AdsMediaSource uses for ad media. It ignores the DRM manager offered to it and
     * builds sources through createMediaSource2, which applies this player's own DRM manager.
     */
    inner class ExtractorFactory : MediaSourceFactory {
        override fun setDrmSessionManager(drmSessionManager: DrmSessionManager<*>?): MediaSourceFactory {
            return this
        }

        override fun getSupportedTypes(): IntArray {
            return intArrayOf(C.TYPE_DASH, C.TYPE_SS, C.TYPE_HLS, C.TYPE_OTHER)
        }

        override fun createMediaSource(uri: Uri?): MediaSource {
            return createMediaSource2(uri!!)
        }
    }

    /**
     * Picks a source by the URI's inferred type. DASH, SmoothStreaming and HLS get the cached data
     * source factory and the DRM manager, and other URIs get a progressive extractor source
     * without DRM. Both fields must already be set or the !! throws, and any other type throws
     * IllegalStateException.
     */
    private fun createMediaSource2(uri: Uri): MediaSource {
        val type = Util.inferContentType(uri)
        return when (type) {
            C.TYPE_DASH -> {
                DashMediaSource.Factory(dataSourceFactory!!).setDrmSessionManager(drmManager!!).createMediaSource(uri)
            }
            C.TYPE_SS -> {
                SsMediaSource.Factory(dataSourceFactory!!).setDrmSessionManager(drmManager!!).createMediaSource(uri)
            }
            C.TYPE_HLS -> {
                HlsMediaSource.Factory(dataSourceFactory!!).setDrmSessionManager(drmManager!!).createMediaSource(uri)
            }
            C.TYPE_OTHER -> {
                ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
            }
            else -> {
                throw IllegalStateException("Unsupported type: $type")
            }
        }
    }

    /**
     * Reads cached data through a file data source and passes a null write sink, so the factory
     * reads from the cache without writing to it. FLAG_IGNORE_CACHE_ON_ERROR bypasses the cache
     * after a cache error.
     */
    private fun createCacheDataSourceFactory(upstreamFactory: DefaultDataSourceFactory, cache: Cache)
        : CacheDataSourceFactory {
        return CacheDataSourceFactory(cache, upstreamFactory, FileDataSourceFactory(), null,
            CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR, null)
    }


    /**
     * Uses adaptive selection. With automatic quality (selectedHeight -1), video is capped by
     * maxHeight: 360 gives 640x360, 480 gives 852x480, 720 gives 1280x720, and any other value
     * gives 1920x1080. A fixed height gets no cap, because selectVideoQuality overrides the track
     * instead.
     */
    private fun createTrackSelector(): DefaultTrackSelector {
        val selectionFactory = AdaptiveTrackSelection.Factory()
        val params = DefaultTrackSelector.ParametersBuilder()
        params.clearVideoSizeConstraints()

        // Tunneling needs an audio session id, which is generated here from the context.
        if(parameters.tunnelingEnabled) params.setTunnelingAudioSessionId(
            C.generateAudioSessionIdV21(context2))

        if (parameters.selectedHeight == -1) {
            params.setMaxVideoSize(when (parameters.maxHeight) { 360 -> 640; 480 -> 852; 720 -> 1280; else -> 1920}, when (parameters
                .maxHeight)
            { 360 -> 360; 480 -> 480; 720 -> 720; else -> 1080 })
        }

        val trackSelector = DefaultTrackSelector(selectionFactory)
        trackSelector.parameters = params.build()
        return trackSelector
    }

    /**
     * Applies only when renderer 1 is an audio renderer and a group in that language exists. On
     * success, the language and group are stored so that onTracksChanged does not repeat the
     * choice.
     */
    private fun selectAudioTrack(lang: String) {
        val mappedTrackInfo = trackSelector!!.currentMappedTrackInfo
        if (mappedTrackInfo != null &&
                mappedTrackInfo.getRendererType(1) == C.TRACK_TYPE_AUDIO) {
            val trackGroups = mappedTrackInfo.getTrackGroups(1)
            val trackGroup = findAudioTrackGroup(trackGroups, lang)
            val groupIdx = trackGroups.indexOf(trackGroup)
            // This check compares the group's lowercased language with lang as given, so lang must
            // already be lowercase for the override to apply.
            if (trackGroup != null && (trackGroup.getFormat(0).language?.lowercase(Locale.getDefault()) == lang)) {
                val selectionOverride = SelectionOverride(groupIdx, 0)
                val params = trackSelector!!.buildUponParameters()
                params.setSelectionOverride(1, trackGroups, selectionOverride)
                trackSelector!!.setParameters(params.build())
                parameters.audioLanguage = lang
                playerListener?.audioGroup = trackGroup
            }
        }
    }

    /**
     * Stores the language first so later prepares reuse it, and sends an empty line so that text
     * from the previous language is cleared.
     */
    private fun selectPrimarySubtitle(language: String) {
        parameters.primaryLanguage = language
        subtitleListener?.onPrimarySubtitle("")
        applyTrackSelection(language, 2)
    }

    private fun selectSecondarySubtitle(language: String) {
        parameters.secondaryLanguage = language
        subtitleListener?.onSecondarySubtitle("")
        applyTrackSelection(language, 3)
    }

    // rendererIndex: 2 for the primary subtitle, 3 for the secondary one
    private fun applyTrackSelection(language: String, rendererIndex: Int) {
        // Lowercases the requested language. When the renderer at rendererIndex is a text
        // renderer, it overrides that renderer to the first track of the matching group and
        // records the group in the listener. When no group matches, the renderer's override is
        // removed instead.
        val lang = language.lowercase(Locale.getDefault())
        val mappedTrackInfo = trackSelector?.currentMappedTrackInfo
        if (mappedTrackInfo != null &&
            mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_TEXT) {
            val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
            val trackGroup = findTrackGroupByLanguage(trackGroups, lang)
            val groupIdx = trackGroups.indexOf(trackGroup)
            val groupLanguage = trackGroup?.getFormat(0)?.language?.lowercase(Locale
                .getDefault())
            if (trackGroup == null) {
                clearTrackOverride(this, rendererIndex, trackGroups)
            } else if (groupLanguage != lang) {
                clearTrackOverride(this, rendererIndex, trackGroups)
            }
            else {
                val selectionOverride = SelectionOverride(groupIdx, 0)
                val params = trackSelector!!.buildUponParameters()
                params.setSelectionOverride(rendererIndex, trackGroups, selectionOverride)
                trackSelector!!.setParameters(params.build())
                when (rendererIndex) {
                    2 -> playerListener?.primaryGroup = trackGroup
                    3 -> playerListener?.secondaryGroup = trackGroup
                }
            }
        }
    }

    /**
     * Attaches output in order of preference: a PlayerView (also set as its PlaybackPreparer),
     * then a SurfaceView, then a raw Surface; with none of them it throws. It then clears the
     * paused flag and prepares the URI chosen by getPreparedUri.
     */
    internal fun setupPlayerView() {
        if (parameters.playerView != null) {
            parameters.playerView!!.player = exoPlayer
            parameters.playerView!!.setPlaybackPreparer(this)
        } else if (parameters.surfaceView != null) {
            exoPlayer?.setVideoSurfaceView(parameters.surfaceView)
        } else if (parameters.surface != null) {
            exoPlayer?.setVideoSurface(parameters.surface)
        } else {
            throw Exception("Must have player view or surface")
        }
        paused = false

        val uri = Uri.parse(parameters.getPreparedUri())

        prepareMediaSource(uri)
    }

    /**
     * Builds the content as a DASH source over the cached data source, with the DRM manager when
     * one exists. When an ad tag is set, it wraps the source in an AdsMediaSource, falling back to
     * the plain content source if any step of ad setup throws. It then resets the listener,
     * prepares the player and seeks to the resume position.
     */
    private fun prepareMediaSource(uri: Uri) {
        // The shared cache is created lazily in the external files "downloads" directory, or in
        // internal files when that directory is unavailable; the directory is created if it is
        // missing.
        if(downloadCache == null) {
            var downloadContentDirectory =
                context2.getExternalFilesDir("downloads")

            if (downloadContentDirectory == null) {
                downloadContentDirectory = context2.filesDir
            }

            if (downloadContentDirectory != null && downloadContentDirectory.exists() == false) {
                downloadContentDirectory.mkdirs()
            }

            downloadCache = SimpleCache(downloadContentDirectory, NoOpCacheEvictor())
        }
        val cacheFactory = createDataSourceFactory(context2, cache = downloadCache!!)

        dataSourceFactory = cacheFactory
        // The URI is always treated as a DASH manifest here; only ad media goes through type
        // detection in createMediaSource2.
        val dashChunkSourceFactory = DefaultDashChunkSource.Factory(dataSourceFactory!!)
        val factory = DashMediaSource.Factory(dashChunkSourceFactory, dataSourceFactory)
        if(drmManager != null) factory.setDrmSessionManager(drmManager!!)
        val manifestParser = DashManifestParser()
        factory.setManifestParser(FilteringManifestParser(manifestParser, null))
        mediaSource = factory.createMediaSource(uri)

        var preparedSource: MediaSource? = mediaSource
        if (parameters.adTagUri != null) {
            try {
                // A loader from an earlier prepare is released before a new one replaces it.
                imaAdsLoader?.release()

                val handler = AdEventHandler()
                val builder = ImaAdsLoader.Builder(parameters.context)
                    .setAdEventListener(handler)
                val loader = builder.buildForAdTag(parameters.adTagUri!!)
                loader.adsLoader.addAdsLoadedListener {
                    onAdsManagerLoaded(it)
                }
                loader.adsLoader.addAdErrorListener {
                    onAdError(handler, it)
                }
                imaAdsLoader = loader
                // The loader is given the player before the AdsMediaSource built below is
                // prepared.
                loader.setPlayer(exoPlayer)
                val listener = parameters.adsListener
                listener?.onAdTagReady(parameters.adTagUri!!)

                preparedSource = AdsMediaSource(mediaSource!!, ExtractorFactory(), imaAdsLoader,
                    adViewProvider)
            } catch (e: Exception) {
                preparedSource = mediaSource
            }
        }

        // playWhenReady is set before prepare, so playback starts as soon as the source is ready.
        preparedSource?.let { source ->
            playerListener?.reset()
            exoPlayer?.let { player ->
                player.setPlayWhenReady( true)
                // Resumes from the episode offset only when the offset is positive, not past the
                // duration and more than 1000 from the end. With duration 100000, offset 40000
                // resumes at 40000, while offset 99500 starts at 0.
                resumePosition = if (abs(playingEpisode.duration - playingEpisode.offset) > 1000L &&
                    playingEpisode.offset > 0L &&
                    playingEpisode.offset <= playingEpisode.duration) {
                    playingEpisode.offset
                } else 0L

                // resetPosition and resetState are both true, so the previous timeline and
                // position are dropped before the seek below.
                player.prepare( source, true, true)
                player.seekTo(resumePosition)
            }
        }
    }

    /**
     * Stores the manager and publishes its cue points, which AD_BREAK_ENDED trims later.
     */
    private fun onAdsManagerLoaded(event: AdsManagerLoadedEvent) {
        adsManager = event.adsManager
        adCuePoints = adsManager?.adCuePoints
        parameters.adsListener?.onAdCuePointsChanged(adCuePoints)
    }

    /**
     * Reports the error together with the break type this handler saw last, which is "preroll" if
     * no break has started yet.
     */
    private fun onAdError(handler: AdEventHandler, event: AdErrorEvent) {
        parameters.adsListener?.onAdError(handler.adBreakType, event)
    }

    /**
     * Tears down in order: it stops polling and detaches the listener before stopping and
     * releasing the player, then drops the ads loader, track selector, DRM manager, MediaDrm and
     * the download cache. Because the cache lives in the companion, clearing it here affects every
     * instance, and the next prepareMediaSource creates a new one.
     */
    private fun releasePlayer() {
        playerListener?.stopPolling()
        exoPlayer?.removeListener(playerListener!!)
        exoPlayer?.stop()
        exoPlayer?.release()
        exoPlayer?.clearVideoSurface()
        if (exoPlayer != null && parameters.surfaceView != null) {
            exoPlayer!!.clearVideoSurfaceView(parameters.surfaceView)
        }
        exoPlayer = null
        imaAdsLoader?.release()
        trackSelector = null
        drmManager?.release()

        mediaDrm?.release()
        downloadCache?.release()
        downloadCache = null
    }

    /**
     * True while the state is BUFFERING or READY and playWhenReady is set; false without a player.
     */
    private fun isPlaying(): Boolean {
        val exoPlayerView = exoPlayer ?: return false
        return !(exoPlayerView.playbackState == Player.STATE_ENDED)
                && !(exoPlayerView.playbackState == Player.STATE_IDLE)
                && exoPlayerView.playWhenReady
    }



    /**
     * Does nothing until tracks are mapped. For streaming (no episode), it overrides to the first
     * format in the first video group whose height matches, and reports that format. For a local
     * episode it always overrides to track 0. A negative height on streaming clears the override
     * and returns to automatic quality (-1). A height with no matching format changes nothing.
     */
    fun selectVideoQuality(height: Int) {
        if (trackSelector != null && trackSelector!!.currentMappedTrackInfo != null) {
            val prevHeight = parameters.selectedHeight
            val trackInfo = trackSelector!!.currentMappedTrackInfo
            val videoTrackGroup = trackInfo!!.getTrackGroups(0)
            var selectionOverride: SelectionOverride? = null

            if (parameters.episode == null) {
                var videoTrack = -1
                for (i in 0 until videoTrackGroup.get(0).length) {
                    val format = videoTrackGroup.get(0).getFormat(i)
                    if (format.height == height) {
                        videoTrack = i
                        break
                    }
                }
                if (videoTrack >= 0) {
                    val format = videoTrackGroup.get(0).getFormat(videoTrack)
                    playbackCallback?.onVideoFormatChanged(format.bitrate.toLong(), format.height.toLong())
                    parameters.selectedHeight = format.height
                    selectionOverride = SelectionOverride(0, videoTrack)
                }
            } else {
                selectionOverride = SelectionOverride(0, 0)
            }

            if (parameters.episode != null) {
                if(trackSelector != null)
                trackSelector?.setParameters(TrackSelectionUtil.updateParametersWithOverride(
                    trackSelector!!.parameters, 0, videoTrackGroup, false, selectionOverride))
            } else {
                if (height < 0) {
                    trackSelector!!.setParameters(trackSelector!!.getParameters().buildUpon().clearSelectionOverrides(0).build())
                    parameters.selectedHeight = -1
                } else if (selectionOverride != null)
                    trackSelector?.setParameters(TrackSelectionUtil.updateParametersWithOverride(
                        trackSelector!!.parameters, 0, videoTrackGroup, false, selectionOverride))
            }

            // For example, moving from 720 to automatic reports "720p" then "auto"; a call that
            // leaves selectedHeight unchanged reports nothing.
            if (prevHeight != parameters.selectedHeight) {
                parameters.analytics?.trackQualityChanged(
                    getPosition(),
                    qualityLabel(prevHeight),
                    qualityLabel(parameters.selectedHeight)
                )
            }
        }
    }

    /**
     * Only the four listed heights get labels; any other value, including -1, is "auto".
     */
    private fun qualityLabel(prevHeight: Int) = when(prevHeight) {
        720 -> "720p"
        480 -> "480p"
        360 -> "360p"
        1080 -> "1080p"
        else -> "auto"
    }

    /**
     * Pausing, the state snapshot and stopping the poller depend on pipCheck, but the headset
     * receiver is always unregistered.
     */
    fun pauseAndUnregister(reason: VideoPlaybackTracker.PlaybackEndReason?) {
        if (pipCheck?.invoke() == true) {
            playbackState = getState()
            parameters.playerView?.onPause()
            pausePlayback(reason)
            playerListener?.stopPolling()
        }
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example on a second pause with no resume between; the exception is
            // only logged.
            context2.unregisterReceiver(headsetReceiver)
        } catch (e: IllegalArgumentException) {
            // already unregistered, or previously invalid receiver
            Logger.warn(e.message)
        }
    }

    /**
     * Acts only while playing. A null reason adds the played span to analytics; a non-null reason
     * reports a stop with that reason.
     */
    override fun pausePlayback(reason: VideoPlaybackTracker.PlaybackEndReason?) {
        if (isPlaying()) {
            paused = true
            exoPlayer?.setPlayWhenReady(false)
            playerListener?.stopPolling()
            parameters.analytics?.let {
                if (reason == null) {
                    it.addPlayedDuration(exoPlayer!!.currentPosition.toInt())
                } else {
                    it.trackPlayingStopped(
                        this,
                        exoPlayer!!.currentPosition.toInt(),
                        reason,
                        null
                    )
                }
            }
        }
    }

    /**
     * Acts only when not already playing and a player exists; it clears the paused flag, plays,
     * restarts polling and reports a start at the current position.
     */
    override fun startPlayback() {
        if (!isPlaying()) {
            exoPlayer?.let {
                paused = false
                it.setPlayWhenReady(true)
                playerListener?.restartPolling()
                parameters.analytics?.trackPlayingStarted(
                    this,
                    exoPlayer!!.currentPosition.toInt()
                )
            }
        }
    }

    override fun stopPlayback() {
        preparePlayback()
    }

    /**
     * Passes the current position and the target to addPlayedDuration before the seek moves the
     * position.
     */
    override fun seekTo(position: Int) {
        parameters.analytics?.let { analytics ->
            exoPlayer?.let { analytics.addPlayedDuration(it.currentPosition.toInt(), position.toLong()) }
        }
        exoPlayer?.seekTo(position.toLong())
    }

    override fun setContent(title: Title, episode: Episode) {
        preparePlayback()
    }

    /**
     * The argument is used as an audio language code; null or the language already set is ignored.
     */
    override fun setStreamUrl(url: String?) {
        if (url != null && url != parameters.audioLanguage) {
            selectAudioTrack(url)
        }
    }

    /**
     * The argument is used as the secondary subtitle language. The change is reported with the
     * primary language passed twice and the secondary passed as the current value and then the new
     * one, before the selection is applied.
     */
    override fun setLicenseUrl(url: String?) {
        if (url != null && url != parameters.secondaryLanguage) {
            if(trackingEnabled) parameters.analytics?.trackSubtitlesChanged(
                exoPlayer?.currentPosition?.toInt() ?: 0,
                parameters.primaryLanguage,
                parameters.primaryLanguage,
                parameters.secondaryLanguage,
                url
            )

            trackingEnabled = true
            selectSecondarySubtitle(url)
        }
    }

    /**
     * The argument is used as the primary subtitle language. The change is reported with the
     * primary passed as the current value and then the new one, and the secondary passed twice,
     * before the selection is applied.
     */
    override fun setSubtitleUrl(url: String?) {
        if (url != null && url != parameters.primaryLanguage) {
            if(trackingEnabled) parameters.analytics?.trackSubtitlesChanged(
                    exoPlayer?.currentPosition?.toInt() ?: 0,
                    parameters.primaryLanguage,
                    url,
                    parameters.secondaryLanguage,
                    parameters.secondaryLanguage
            )

            trackingEnabled = true
            selectPrimarySubtitle(url)
        }
    }

    /**
     * Closes any running analytics session and opens a new one before initializing. With a player
     * already present, this prepares the source again.
     */
    override fun preparePlayback() {
        parameters.analytics?.trackPlayerEnded(this)
        parameters.analytics?.trackPlayerBegan(this)
        requestInitialize()
    }

    /**
     * Cancels pending initialization first so the IO job cannot set up a player after teardown,
     * then ends analytics, frees player resources and unregisters the headset receiver.
     */
    override fun release() {
        initJob?.cancel()
        parameters.analytics?.trackPlayerEnded(this)
        releasePlayer()

        try {
            context2.unregisterReceiver(headsetReceiver)
        } catch (e: IllegalArgumentException) {
            // already unregistered, or previously invalid receiver
            Logger.warn(e.message)
        }
    }

    override fun finishActivity(activity: Activity?) {
        activity?.finish()
    }

    /**
     * Switching between a local episode and streaming (episode going from null to set, or back)
     * rebuilds the player. Otherwise the player is created if missing, the stored subtitle
     * languages are reapplied and the source is prepared again. While the player is still being
     * created asynchronously, exoPlayer is null here, so prepareMediaSource builds the sources but
     * skips prepare and seek.
     */
    fun updateParameters(param: PlayerParameters) {
        val changedPlayer = (parameters.episode != null && param.episode == null) ||
            (param.episode != null && parameters.episode == null)
        parameters = param

        if(changedPlayer) {
            releasePlayer()
            initializePlayer()
        } else {
            if(exoPlayer == null) initializePlayer()
            selectPrimarySubtitle(parameters.primaryLanguage)
            selectSecondarySubtitle(parameters.secondaryLanguage)

            val uri = Uri.parse(parameters.getPreparedUri())
            prepareMediaSource(uri)
        }
    }

    /**
     * Works only with volumeEnabled set, and the context must be an Activity. It sets the player
     * volume to the device volume fraction clamped to 0..1; for example, 7 of 15 gives about 0.47.
     */
    fun updateVolume() {
        if(!parameters.volumeEnabled) return
        val maxVolume = (context2 as Activity).getMaxVolume()
        val currentVolume = (context2 as Activity).getVolume()
        val fraction = currentVolume.toFloat() / maxVolume
        exoPlayer?.volume = max(0f, min(1f, fraction))
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        release()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        // Leaving the screen reports reason LEAVE, but whether playback actually pauses still
        // depends on pipCheck.
        pauseAndUnregister(VideoPlaybackTracker.PlaybackEndReason.LEAVE)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        // Restarts playback only if the state saved at pause was PLAYING; restartPolling posts
        // nothing unless the last state was READY. The receiver is registered on every resume,
        // matching the unregister in pauseAndUnregister.
        if (exoPlayer != null) {
            parameters.playerView?.onResume()
            if (playbackState == PlayerState.PLAYING)
                startPlayback()
            playerListener?.restartPolling()
            parameters.analytics?.trackPlayingStarted(
                    this,
                    exoPlayer!!.currentPosition.toInt()
            )
        }

        val filter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
        context2.registerReceiver(headsetReceiver, filter)
    }

    /**
     * ACTION_HEADSET_PLUG is sticky, so registering delivers the last plug event at once.
     * isInitialStickyBroadcast filters that event out, and the volume is updated only while
     * playing.
     */
    private val headsetReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (Intent.ACTION_HEADSET_PLUG == intent.action && !this.isInitialStickyBroadcast
                    && exoPlayer != null && isPlaying()) {
                updateVolume()
            }
        }
    }

    interface SubtitleListener{
        fun onPrimarySubtitle(subtitle: String)
        fun onSecondarySubtitle(subtitle: String)
    }

    /**
     * Receives ad events from AdEventHandler and prepareMediaSource; breakType is "preroll",
     * "midroll" or "postroll" as computed at the start of the break.
     */
    interface AdsListener {
        fun onAdStarted(breakType: String, ad: Ad?)
        fun onAdTagReady(adTag: Uri)
        fun onContentResumed(breakType: String, message: String, position: Int, adIndex: Int)
        fun onAdInteraction(breakType: String, message: String, position: Int, adIndex: Int, ad: Ad?)
        fun onAdCuePointsChanged(adCuePoints: List<Float>?)
        fun onAdBreakStarted(breakType: String)
        fun onAdError(adBreakType: String, event: AdErrorEvent)
    }

    companion object {
        /**
         * Kept in the companion so every player instance shares one cache over the downloads
         * directory; releasePlayer releases it and sets it to null.
         */
        private var downloadCache: SimpleCache? = null

        /**
         * Returns the last group whose first format has an audio container MIME type and a
         * language equal to trackLanguage, both lowercased. Returns null when nothing matches,
         * including when the format's language is null.
         */
        fun findAudioTrackGroup(trackGroups: TrackGroupArray, trackLanguage: String): TrackGroup? {
            var audioGroup: TrackGroup? = null
            for (i in 0 until trackGroups.length) {
                val lang = trackGroups.get(i).getFormat(0).language?.lowercase(Locale.getDefault())
                val type = trackGroups.get(i).getFormat(0).containerMimeType
                val isAudio = type?.contains("audio") ?: false
                if (isAudio
                    && lang == trackLanguage.lowercase(Locale.getDefault())) {
                    audioGroup = trackGroups.get(i)
                }
            }
            return audioGroup
        }

        /**
         * Uses the same case-insensitive match on the first format's language, but with no type
         * check and skipping empty groups; the last matching group wins because the loop does not
         * stop early.
         */
        fun findTrackGroupByLanguage(trackGroups: TrackGroupArray, trackLanguage: String): TrackGroup? {
            var trackGroup: TrackGroup? = null
            for (i in 0 until trackGroups.length) {
                val lang = trackGroups.get(i).getFormat(0).language?.lowercase(Locale.getDefault())
                if (trackGroups.get(i).length > 0
                    && lang == trackLanguage.lowercase(Locale.getDefault())) {
                    trackGroup = trackGroups.get(i)
                }
            }
            return trackGroup
        }
    }

    /**
     * Mutable settings for the player. playbackInfo and context must be assigned before the player
     * is constructed, because construction reads both.
     */
    class PlayerParameters {
        lateinit var playbackInfo: PlayerViewModel.PlaybackInfo
        lateinit var context: Context
        var surfaceView: SurfaceView? = null
        var surface: Surface? = null
        var playerView: PlayerView? = null
        var analytics: VideoPlaybackTracker<*>? = null
        /**
         * Selects the PlayReady path in createDrmSessionManager and changes how source, crypto and
         * renderer errors are classified.
         */
        var playReady = false
        var playbackSpeed = 1f
        var primaryLanguage = ""
        var secondaryLanguage = ""
        var audioLanguage = ""
        var volumeEnabled = false
        /**
         * Caps automatic quality; createTrackSelector maps each value to a width and height.
         */
        var maxHeight = 720
        /**
         * -1 means automatic quality. Any other value is a height that onTracksChanged applies
         * once per prepare.
         */
        var selectedHeight = -1
        var qualityLabel = "auto"
        /**
         * Non-null marks a downloaded episode: it enables the local manifest path, local DRM
         * sessions, the fixed track-0 video override and the skipping of the NET error rule.
         */
        var episode: Episode? = null
        var autoPlay = true
        var tunnelingEnabled = false
        var adTagUri: Uri? = null
        var adsListener: AdsListener? = null
        var handleAudioFocus = false

        /**
         * Returns the online DASH URL when there is no local manifest path, or when the account is
         * neither premium nor trial, the episode is not AVOD and the device is online; otherwise
         * it returns the local manifest path. For example, a premium account with a downloaded
         * episode plays the local path, while a free account online plays the DASH URL even when
         * the episode is downloaded.
         */
        fun getPreparedUri(): String {
            val download = episode?.let { DownloadRequest(context, it.dashUrl, it.id) }

            // check if the episode is downloaded for offline use
            val url = download?.manifestLocalPathWithoutProfileName ?: ""
            // On the else branch download is non-null, because a non-empty url can only come from
            // it.
            return if ( ((!AccountSession.getSharedInstance().isPremiumOrTrial())
                    && (!playbackInfo.episode.isAvod)
                    && NetworkStatusHelper.getInstance().isOnline)
                    || url.isEmpty())
                playbackInfo.episode.dashUrl
            else download!!.manifestLocalPathWithoutProfileName
        }
    }
}

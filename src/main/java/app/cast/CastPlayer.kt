/*
 * Drives playback on a Google Cast receiver behind the AbstractPlayer interface. Construction
 * binds to the current cast session's RemoteMediaClient and registers a status callback and a
 * progress listener, which turn receiver state into listener events. play and release detach them,
 * and resume and bindRemoteClient attach them again. setContent sends media with metadata, one
 * text track per subtitle language and JSON custom data from buildCustomData, unless the receiver
 * already reports the same episode id. When the receiver's metadata names an episode other than
 * lastEpisode, that episode is opened locally, and the subtitle setters write castData, notify the
 * tracker and forward options to the receiver.
 */
package app.cast

import android.app.Activity
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import analytics.VideoPlaybackTracker
import app.action.EpisodePlayTarget
import analytics.ContextTracker
import app.analytics2.PlaySource
import app.learning.CastSubtitleSender
import app.media.EpisodeLocator
import app.model2.Tags
import app.ui3.ImageSizeHelper
import app.util.Logger
import account.AccountSession
import com.google.android.gms.cast.CredentialsData
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadOptions
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage
import com.google.gson.Gson
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.model.User
import com.belvodex.kktv.sharelibrary.library.model.cast.CastData
import com.belvodex.kktv.sharelibrary.library.model.cast.CastEpisode
import com.belvodex.kktv.sharelibrary.library.model.cast.CastMessageData
import com.belvodex.kktv.sharelibrary.library.model.cast.CustomData
import com.belvodex.kktv.sharelibrary.library.model.cast.title.ParentTitle
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer
import app.image.ImageLoader
import org.json.JSONException
import org.json.JSONObject

/**
 * Needs a current cast session when constructed, because init calls bindRemoteClient, which
 * dereferences getCastSession() with !!.
 */
class CastPlayer(private val activity: Activity, private val imageView: ImageView?, private var castData: CastData) : AbstractPlayer() {

    /**
     * Replaced on every bindRemoteClient call; most members use !! on it, so they expect binding
     * to have succeeded.
     */
    private var remoteClient: RemoteMediaClient? = null
    /**
     * Raw MediaStatus player state from the previous status update; 0 until the first update after
     * binding.
     */
    private var lastPlayerState: Int = 0
    /**
     * The latest cast tip shown by setContent; release and play cancel it.
     */
    private var toast: Toast? = null
    /**
     * Set by setContent; stopPlayback reloads with these and uses !!, so it must follow at least
     * one setContent.
     */
    private var title: Title? = null
    private var episode: Episode? = null
    /**
     * Rebuilt by bindRemoteClient for the current session, so it cannot be used before init has
     * run.
     */
    private lateinit var castMessageHelper: CastSubtitleSender

    private val volumeMultiplier = 15

    /**
     * Id of the episode this side treats as current, written by setContent and onMetadataUpdated,
     * so a receiver switch to that same id launches nothing.
     */
    private var lastEpisode = Episode()
    private val castNotifier = ContextTracker(activity)

    /**
     * Ignores the receiver's values and asks onProgressChanged to read position and duration
     * again.
     */
    private val mProgressListener = RemoteMediaClient.ProgressListener { progressMs, durationMs -> this@CastPlayer.onProgressChanged(progressMs, durationMs) }
    /**
     * Declared before init so both listener objects already exist when bindRemoteClient registers
     * them.
     */
    private val remoteCallback = object : RemoteMediaClient.Callback() {

        // Does nothing without a listener, and then lastPlayerState is not updated either.
        override fun onStatusUpdated() {
            if (hasListener()) {
                val rm = remoteClient!!
                val state = rm.playerState
                when (state) {
                    MediaStatus.PLAYER_STATE_IDLE -> {
                        Logger.debug("cast remote idle:${rm.idleReason}")
                        // Fires onPrepared (the end of the media) only on a move into idle from a higher state because the
                        // media finished. bindRemoteClient resets lastPlayerState to 0, so an idle status
                        // right after binding never fires it.
                        if (lastPlayerState > MediaStatus.PLAYER_STATE_IDLE && rm.idleReason == MediaStatus.IDLE_REASON_FINISHED) {
                            listener?.onPrepared()
                        }
                    }
                    MediaStatus.PLAYER_STATE_PLAYING -> {
                        listener?.onError()
                        if (lastPlayerState == MediaStatus.PLAYER_STATE_BUFFERING) {
                            listener?.onSeekStarted()
                        } else {
                            listener?.onResume()
                        }
                    }
                    MediaStatus.PLAYER_STATE_PAUSED -> {
                        listener?.onError()
                        if (lastPlayerState == MediaStatus.PLAYER_STATE_BUFFERING) {
                            listener?.onSeekStarted()
                        } else {
                            listener?.onPause()
                        }
                    }
                    // Buffering only sends onSeekFinished; the PLAYING or PAUSED update that
                    // follows sees BUFFERING as the previous state and calls onSeekStarted instead
                    // of onResume or onPause.
                    MediaStatus.PLAYER_STATE_BUFFERING -> {
                        listener?.onSeekFinished()
                    }
                }

                // Both states go through mapPlayerState; on the first update after binding the old
                // raw 0 falls to the else branch, so a move to PLAYING is reported as STOPPED to
                // PLAYING.
                listener?.onStateChanged(mapPlayerState(state), mapPlayerState(lastPlayerState))
                Logger.debug("cast remote status old:$lastPlayerState new:$state")
                // Stored after the events above so they can compare the new state with the
                // previous one.
                lastPlayerState = state
            }
        }

        /**
         * When the receiver switches to another episode, remembers its id and opens it locally.
         */
        override fun onMetadataUpdated() {
            val data = loadCustomData()
            // With no custom data isCurrentEpisode is false, but playEpisodeFromCustomData then
            // finds no data either and launches nothing.
            if (!isCurrentEpisode(data, lastEpisode)) {
                data?.apply {
                    // An empty id is not copied, so lastEpisode keeps the previous id.
                    if (this.episode.id.isNotEmpty()) {
                        lastEpisode.id = this.episode.id
                    }
                }
                playEpisodeFromCustomData()
            }
        }

        override fun onPreloadStatusUpdated() {}

        override fun onQueueStatusUpdated() {}

        override fun onSendingRemoteMediaRequest() {}

        override fun onAdBreakStatusUpdated() {}
    }

    /**
     * Property initializers and init blocks run in declaration order, so this runs after the
     * fields above and before subtitleTracks.
     */
    init {
        bindRemoteClient()
    }

    /**
     * Reads the media already on the receiver at construction, one Tags per track language;
     * remoteClient is set because init ran first, and moving this above init would hit null at the
     * !!.
     */
    private val subtitleTracks: ArrayList<Tags> = arrayListOf<Tags>().apply {
        remoteClient!!.mediaInfo?.mediaTracks?.forEach {
            this.add(Tags("", it.language, ""))
        }
    }


    /**
     * Reports position from approximateStreamPosition as both of the first two arguments, with
     * getDuration; either is -1 when the client throws IllegalStateException.
     */
    private fun onProgressChanged(curPos: Long, totalPos: Long) {
        if (hasListener()) {
            val position = getPosition()
            listener?.onProgress(position, position, duration)
        }
    }

    /**
     * Builds a text track for one subtitle language, with the subtitle URL as content id.
     */
    private fun buildSubtitleTrack(lang: String, url: String, id: Long): MediaTrack {
        return MediaTrack.Builder(id, MediaTrack.TYPE_TEXT)
                .setName(lang)
                .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                .setContentId(url)
                .setLanguage(lang)
                .build()
    }

    /**
     * Gets the current [CastSession], if any.
     */
    private fun getCastSession(): CastSession? {
        val castContext = CastContext.getSharedInstance(activity)
        return castContext.sessionManager.currentCastSession
    }

    /**
     * Reads the custom data attached to the media loaded on the receiver.
     */
    private fun loadCustomData(): CustomData? {
        return remoteClient?.mediaInfo?.let {
            if (it.customData != null) {
                // Goes through the JSON text so Gson can map it onto CustomData; gives null when
                // there is no client, no media info or no custom data.
                Gson().fromJson<CustomData>(it.customData.toString(), CustomData::class.java)
            } else {
                null
            }
        }
    }

    /**
     * False when there is no current session.
     */
    private fun isSessionConnected(): Boolean {
        return getCastSession()?.isConnected ?: false
    }

    private fun isCurrentEpisode(data: CustomData?, episode: Episode): Boolean {
        return data != null && (data.episode.id == episode.id)
    }

    /**
     * The launched title and episode carry only the ids from the receiver's custom data; other
     * fields keep their defaults and are left for the play screen to fill.
     */
    private fun playEpisodeFromCustomData() {
        loadCustomData()?.let {
            val targetEpisode = Episode()
            val targetTitle = Title()
            targetEpisode.id = it.episode.id
            targetTitle.id = it.episode.parentTitle.id
            EpisodePlayTarget()
                    .setTitle(targetTitle)
                    .setEpisode(targetEpisode)
                    .setOfflineAllowed(true)
                    .setLocation(PlaySource.UNKNOWN)
                    .launch(activity)
        }
    }

    /**
     * Buffering counts as PLAYING and idle as INITIALIZING; example: raw 0, as after binding, or
     * any state not listed gives STOPPED.
     */
    private fun mapPlayerState(state: Int): PlayerState {
        return when (state) {
            MediaStatus.PLAYER_STATE_PLAYING -> {
                PlayerState.PLAYING
            }
            MediaStatus.PLAYER_STATE_BUFFERING -> {
                PlayerState.PLAYING
            }
            MediaStatus.PLAYER_STATE_PAUSED -> {
                PlayerState.PAUSED
            }
            MediaStatus.PLAYER_STATE_IDLE -> {
                PlayerState.INITIALIZING
            }
            else -> {
                PlayerState.STOPPED
            }
        }
    }

    /**
     * The reason is not used; an IllegalStateException from the client is logged and swallowed, as
     * in startPlayback and seekTo.
     */
    override fun pausePlayback(reason: VideoPlaybackTracker.PlaybackEndReason?) {
        try {
            remoteClient!!.pause()
        } catch (e: IllegalStateException) {
            Logger.warn(e.message)
        }
    }

    override fun startPlayback() {
        try {
            remoteClient!!.play()
        } catch (e: IllegalStateException) {
            Logger.warn(e.message)
        }
    }

    /**
     * Reloads the same episode from its current spot after a fresh bind.
     */
    override fun stopPlayback() {
        // Example: a position of 65432 ms becomes offset 65432, which buildCustomData turns into
        // currentTime 65 and a play position of 65000 ms; a failed read of -1 gives currentTime 0
        // through integer division.
        val p = position
        episode!!.offset = p.toLong()

        release()
        bindRemoteClient()
        // If the receiver still reports this episode id, setContent loads nothing and only calls
        // onError.
        setContent(title!!, episode!!)
    }

    override fun seekTo(millis: Int) {
        try {
            remoteClient!!.seek(millis.toLong())
        } catch (e: IllegalStateException) {
            Logger.warn(e.message)
        }
    }

    /**
     * Records the episode, starts tracking, shows the still image, then loads the media unless the
     * receiver's custom data already names this episode id.
     */
    override fun setContent(title: Title, episode: Episode) {
        this.title = title
        this.episode = episode
        // The receiver's metadata update for this episode then counts as current and launches nothing.
        lastEpisode.id = episode.id
        castNotifier.setTitleAndEpisode(title, episode)
                .setTrackingEnabled(true)

        imageView?.apply {
            visibility = View.VISIBLE
            ImageLoader.getInstance().load(ImageSizeHelper.getInstance().getDefaultImageUrl(episode.still),
                    R.drawable.img_loading_title_l,
                    R.drawable.img_loading_title_l,
                    this)
        }

        // Compared with the receiver's data rather than lastEpisode, which was just overwritten
        // above.
        val data = loadCustomData()
        if (!isCurrentEpisode(data, episode)) {
            val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC)
            metadata.putString(MediaMetadata.KEY_TITLE, title.name + " " + episode.name)
            metadata.putString(MediaMetadata.KEY_SUBTITLE, title.summary)
            metadata.addImage(WebImage(Uri.parse(title.cover)))
            metadata.addImage(WebImage(Uri.parse(ImageSizeHelper.getInstance().getDefaultImageUrl(episode.still))))
            val customData = buildCustomData(title, episode, castData)
            val customJson = Gson().toJson(customData)
            val mediaTracks = ArrayList<MediaTrack>()
            // Track ids follow list positions: an empty track gets id 0, then subtitleUrls entries
            // get 1, 2 and so on in map iteration order, e.g. two languages give ids 0, 1 and 2;
            // setSubtitleUrl picks one of them by language.
            mediaTracks.add(buildSubtitleTrack("", "", mediaTracks.size.toLong()))
            for ((key, value) in episode.subtitleUrls) {
                mediaTracks.add(buildSubtitleTrack(key, value, mediaTracks.size.toLong()))
            }
            try {
                // The content id is the DASH URL, which getUrl later returns.
                val mediaInfo = MediaInfo.Builder(episode.dashUrl)
                        .setContentType("video/mp4")
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setMetadata(metadata)
                        .setMediaTracks(mediaTracks)
                        .setCustomData(JSONObject(customJson))
                        .build()

                val castContext = CastContext.getSharedInstance(activity)
                // Credentials hold the signed-in user's id as a small JSON string and are set
                // before the load.
                castContext?.setLaunchCredentialsData(
                        CredentialsData.Builder()
                                .setCredentials("{\"userId\": \"" + AccountSession.getSharedInstance().user?.id + "\"}")
                                .build())

                val options = MediaLoadOptions.Builder()
                        .apply {
                            setAutoplay(true)
                            // currentTime is in whole seconds, so it is scaled to milliseconds for
                            // the receiver.
                            setPlayPosition(customData.currentTime * 1000L)
                            setCustomData(mediaInfo.customData)
                        }.build()


                // If JSONObject above throws, nothing is loaded and no tip is shown.
                remoteClient!!.load(mediaInfo, options)
                // Dereferences the session with !!, so a session lost between load and this line
                // throws.
                val deviceName = getCastSession()!!.castDevice?.friendlyName
                val tip = String.format(activity.getString(R.string.tip_enable_cast), deviceName)
                toast = Toast.makeText(activity, tip, Toast.LENGTH_LONG)
                toast?.show()
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        } else if (hasListener()) {
            listener?.onError()
        }
    }

    override fun setStreamUrl(url: String) {
        // do nothing
    }

    /**
     * Sets the second subtitle language; an ATV receiver is also sent the current main subtitle.
     */
    override fun setLicenseUrl(licenseUrl: String?) {
        if (licenseUrl != null) {
            val secondLang = licenseUrl

            val session = getCastSession()
            if (session != null && session.applicationStatus == "KKTV_ATV") {
                // Tracking runs before castData is written, so it receives the old second subtitle
                // along with the new one while the main subtitle is passed unchanged.
                castNotifier.trackSubtitlesChanged(position, castData.mainSubtitle, castData.mainSubtitle, castData.secondSubtitle, secondLang)
            }

            castData.secondSubtitle = secondLang
            castMessageHelper.setSubtitleOptions(secondLang)
        }
    }

    /**
     * Sets the main subtitle language; an ATV receiver is also sent the current second subtitle.
     */
    override fun setSubtitleUrl(mainLang: String?) {
        mainLang?.let {
            // Returns without changing castData when nothing is loaded or the media has no tracks.
            val metadata = remoteClient!!.mediaInfo ?: return
            val mediaTracks = metadata.mediaTracks
                    ?: return

            // Matches on the exact language string given to buildSubtitleTrack in setContent; the
            // first match wins.
            val activeTrack: MediaTrack? = mediaTracks.firstOrNull { track ->
                track.language != null && mainLang == track.language
            }

            val session = getCastSession()
            if (session != null && session.isConnected && getCastSession()?.applicationStatus == "KKTV_ATV") {
                castNotifier.trackSubtitlesChanged(position, castData.mainSubtitle, mainLang, castData.secondSubtitle, castData.secondSubtitle)
            }

            castData.mainSubtitle = mainLang
            // An empty language with no matching track clears all active tracks; a non-empty
            // language with no match only updates castData.mainSubtitle.
            if (mainLang.isEmpty() && activeTrack == null) {
                remoteClient!!.setActiveMediaTracks(longArrayOf())
                        .setResultCallback { onEmptyTracksResult(it) }
            } else if (activeTrack != null) {
                remoteClient!!.setActiveMediaTracks(longArrayOf(activeTrack.id))
                        .setResultCallback { onActiveTrackResult(it) }
            }
        }
    }

    /**
     * Repeated calls with the same value are ignored, so tracking and the receiver message happen
     * only on a change.
     */
    fun setSubtitleBackgroundEnabled(enabled: Boolean) {
        if (enabled != castData.isEnableSubtitleBackground) {
            castNotifier.trackSubtitlesBackgroundChanged(position, enabled)
            castData.isEnableSubtitleBackground = enabled
            castMessageHelper.setSubtitleOptions(enableBackground = enabled)
        }
    }

    /**
     * Safe to call again, as stopPlayback does: each listener is unregistered before it is
     * registered, so this player adds one registration per client.
     */
    fun bindRemoteClient() {
        val castSession = getCastSession()!!
        remoteClient = castSession.remoteMediaClient
        remoteClient?.apply {
            unregisterCallback(remoteCallback)
        }

        remoteClient?.apply {
            registerCallback(remoteCallback)
        }

        remoteClient?.apply {
            removeProgressListener(mProgressListener)
        }

        remoteClient?.apply {
            addProgressListener(mProgressListener, 0)
        }
        // Resets history so the next status is not compared with the previous client's state.
        lastPlayerState = 0

        // Built from the current castData, so later changes to castData reach it only through
        // setSubtitleOptions.
        castMessageHelper = CastSubtitleSender(getCastSession(), CastMessageData(castData))
    }

    /**
     * Needs a bound client; only removes listeners and clears the UI, and bindRemoteClient is
     * needed to listen again.
     */
    override fun release() {
        remoteClient!!.unregisterCallback(remoteCallback)
        remoteClient!!.removeProgressListener(mProgressListener)
        imageView?.let { ImageLoader.getInstance().clear(it) }
        imageView?.visibility = View.GONE

        // Cancels the tip toast if one was shown.
        sequenceOf(toast).forEach {
            it?.cancel()
        }
    }

    override fun finishActivity(activity: Activity?) {
        activity?.finish()
    }

    /**
     * Empty when the receiver reports no media info.
     */
    override fun getUrl(): String {
        return remoteClient!!.mediaInfo?.contentId
                ?: ""
    }

    /**
     * Returns -1 when the client throws IllegalStateException; getPosition does the same and
     * getState returns UNKNOWN.
     */
    override fun getDuration(): Int {
        return try {
            remoteClient!!.streamDuration.toInt()
        } catch (e: IllegalStateException) {
            Logger.warn(e.message)
            -1
        }

    }

    override fun getPosition(): Int {
        return try {
            remoteClient!!.approximateStreamPosition.toInt()
        } catch (e: IllegalStateException) {
            Logger.warn(e.message)
            -1
        }

    }

    override fun getState(): PlayerState {
        return try {
            val state = remoteClient!!.playerState
            mapPlayerState(state)
        } catch (e: IllegalStateException) {
            Logger.warn(e.message)
            PlayerState.UNKNOWN
        }

    }

    override fun getPlaybackSpeed(): Double {
        return try {
            if (getCastSession() == null)
                0.0
            else
                volumeMultiplier * getCastSession()!!.volume

        } catch (e: IllegalStateException) {
            Logger.warn(e.message)
            0.0
        }
    }

    /**
     * Only detaches the callback and progress listener and hides the tip; it sends no play command
     * to the receiver.
     */
    override fun play() {
        remoteClient!!.unregisterCallback(remoteCallback)
        remoteClient!!.removeProgressListener(mProgressListener)
        toast?.cancel()
    }

    /**
     * Reattaches what play removed; with no connected session the listener gets onCompleted
     * instead.
     */
    override fun resume() {
        if (isSessionConnected()) {
            remoteClient!!.registerCallback(remoteCallback)
            remoteClient!!.addProgressListener(mProgressListener, 0)
        } else if (hasListener()) {
            listener?.onCompleted()
        }
    }

    private fun onActiveTrackResult(mediaChannelResult: RemoteMediaClient.MediaChannelResult) {

    }

    private fun onEmptyTracksResult(mediaChannelResult: RemoteMediaClient.MediaChannelResult) {

    }

    companion object {
        /**
         * The custom data sent with the media to the receiver: the user, the resume offset, the
         * episode with its title, and the subtitle settings.
         */
        fun buildCustomData(title: Title, episode: Episode, castData: CastData): CustomData {
            val customData = CustomData()
            customData.accessToken = AccountSession.getSharedInstance().token
            customData.userRole = AccountSession.getSharedInstance().user?.role?.value ?: User.Role.UNKNOWN.value
            // Offset is in milliseconds and is cut to whole seconds, e.g. 90500 gives 90; a
            // complete episode restarts at 0.
            if (!episode.isComplete) {
                customData.currentTime = (episode.offset / 1000).toInt()
            } else {
                customData.currentTime = 0
            }
            // Without a signed-in user the id is empty and the role falls back to UNKNOWN.
            customData.userId = AccountSession.getSharedInstance().user?.id ?: ""
            customData.isAutoPlayNextEpisode = true
            customData.episode = CastEpisode()
            val locator = EpisodeLocator(title, episode)
            customData.episode.id = episode.id
            customData.episode.contentAgent = episode.contentAgent
            customData.episode.contentProvider = episode.contentProvider
            customData.episode.episodeIdx = locator.episodeIndex()
            customData.episode.seriesIdx = locator.seriesIndex()
            customData.episode.releaseYear = episode.releaseYear
            customData.episode.title = episode.name
            // A negative series index means the episode is not in any serial, so the series title
            // stays empty; otherwise the index selects from title.serials.
            customData.episode.seriesTitle = if (locator.seriesIndex() < 0) {
                ""
            } else {
                title.serials[locator.seriesIndex()].name
            }
            customData.episode.parentTitle = ParentTitle()
            customData.episode.parentTitle.id = title.id
            customData.episode.parentTitle.country = ParentTitle.catalogToCountry(title.country)
            customData.episode.parentTitle.directors = title.directors
            customData.episode.parentTitle.writers = title.writers
            customData.episode.parentTitle.casts = title.casts
            customData.episode.parentTitle.genres = ParentTitle.genreToCollection(title.genres)
            customData.episode.parentTitle.themes = ParentTitle.catalogToCollection(title.themes)
            customData.episode.parentTitle.tags = ParentTitle.catalogToCollection(title.tags)
            // Carries the subtitle settings that the receiver gets when the media loads.
            customData.castData = castData
            return customData
        }
    }
}

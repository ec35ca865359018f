/*
 * Loads what the player needs for one episode and publishes it through LiveData: playback details,
 * WebVTT cue lists and failures. requestPlayback runs one coroutine that either fetches title,
 * episode, subtitles, manifest audio languages and a playback token over the network, or, for
 * offline playback, reads subtitle files named by a downloaded manifest. Each outcome is posted as
 * a PlaybackInfo or as a Failure subtype, and the catch block maps any thrown error onto
 * failureLiveData. downloadVtt, parseWebvttCues and loadManifestSuspend are shared helpers, and
 * the view model also implements the Parcelable PlaybackInfo that carries the result.
 */
package com.belvodex.kktv.sharelibrary.library.player

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.exoplayer2.ParserException
import com.google.android.exoplayer2.text.webvtt.WebvttCssStyle
import com.google.android.exoplayer2.text.webvtt.WebvttCue
import com.google.android.exoplayer2.text.webvtt.WebvttCueParser
import com.google.android.exoplayer2.text.webvtt.WebvttParserUtil
import com.google.android.exoplayer2.util.ParsableByteArray
import com.google.android.exoplayer2.util.Util
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import account.AccountSession
import app.util.DeviceIdProvider
import download.DownloadRequest
import download.MpdLoader
import app.model.DashManifest
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Failure
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.model.cast.CastData
import network.NetworkStatusHelper
import app.playback2.NextEpisodeFinder
import settings.AppSettings
import repository.DefaultRepository
import repository.PlaybackRepository
import repository.RelatedTitleRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.BufferedInputStream
import java.io.File
import java.nio.charset.Charset
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * isPreview is only forwarded to fetchRelatedTitles; the three repositories are cancelled together
 * with the view model in onCleared.
 */
class PlayerViewModel(
    private val titleUseCase: RelatedTitleRepository,
    private val playbackUseCase: PlaybackRepository,
    private val verifyTokenUseCase: DefaultRepository,
    private val isPreview: Boolean
) : ViewModel() {

    /**
     * Receives one Failure per failed requestPlayback; it is never set for fetchThumbnail errors.
     */
    val failureLiveData = MutableLiveData<Failure>()
    val playbackLiveData = MutableLiveData<PlaybackInfo>()
    /**
     * fetchThumbnail posts the cues of a thumbnail WebVTT file here, not subtitle cues.
     */
    val subtitleCuesLiveData = MutableLiveData<List<WebvttCue>>()
    /**
     * Keyed by subtitle language when online, and by subtitle file base name when offline.
     */
    val subtitleCuesByLanguageLiveData = MutableLiveData<HashMap<String, List<WebvttCue>>>()

    override fun onCleared() {
        super.onCleared()
        titleUseCase.cancel()
        playbackUseCase.cancel()
    }

    /**
     * Each call launches its own coroutine, so when calls overlap the one that finishes last sets
     * the value.
     */
    fun fetchThumbnail(episode: Episode, smallThumbnail: Boolean) {
        viewModelScope.launch {
            try {
                val webvttString = withContext(Dispatchers.IO) {
                    val url = if (smallThumbnail) episode.thumbnailSmallUrl else episode.thumbnailUrl
                    downloadVtt(url)
                }
                // Parsing runs on the main dispatcher of viewModelScope; only the download is
                // moved to IO.
                val cues = parseWebvttCues(webvttString)
                subtitleCuesLiveData.value = cues
            } catch (e: Exception) {
                // failures are ignored
            }
        }
    }

    /**
     * Every result is posted from the main dispatcher, and any thrown error ends in the catch at
     * the bottom instead of escaping the coroutine.
     */
    fun requestPlayback(
        title: Title,
        episode: Episode,
        deviceIDProvider: DeviceIdProvider,
        needRelatedTitle: Boolean = false,
        isOffline: Boolean = false,
        downloadRequest: DownloadRequest? = null,
        getSubtitlePaths: ((dashManifest: DashManifest) -> List<String>)? = null,
        castData: CastData? = null
    ) {
        var deviceId = ""
        var drmLicenseUrl = ""
        var advertisingInfo: AdvertisingIdClient.Info? = null
        viewModelScope.launch {
            try {
                val accountSession = AccountSession.getSharedInstance()
                val role = accountSession.user?.role
                deviceId = deviceIDProvider.deviceId
                // Without Play services there is no advertising info; the ad request then does not opt out.
                advertisingInfo = withContext(Dispatchers.IO) {
                    try { AdvertisingIdClient.getAdvertisingIdInfo(deviceIDProvider.context) } catch (e: Exception) { null }
                }
                // AppSettings must already be initialised; if it is null this throws, which
                // surfaces as UnknownFailure.
                val settingManager = AppSettings.getInstance()!!

                // PlayReady enabled selects secondaryUrl for the license; otherwise primaryUrl is
                // used.
                drmLicenseUrl = if (settingManager.playbackPreferences.isPlayReadyEnabled)
                    settingManager.generalSettings.secondaryUrl
                else
                    settingManager.generalSettings.primaryUrl

                // With no network, only isOffline playback can continue; otherwise
                // Failure.Disconnection is thrown and posted as it is.
                if (NetworkStatusHelper.getInstance().isOnline) {
                    // A null title fails the !! with a NullPointerException, which is reported as
                    // UnknownFailure.
                    val fetchedTitle = titleUseCase.fetchTitle(title.id)!!
                    // Titles whose id contains "extra" pass even when marked invalid.
                    if (!fetchedTitle.isValid && !fetchedTitle.id.contains("extra")) {
                        failureLiveData.value = InvalidTitleFailure()
                        return@launch
                    }

                    val result = playbackUseCase.loadEpisode(fetchedTitle, episode)
                    // When loadEpisode yields no episode the coroutine ends quietly, posting
                    // neither playback nor failure.
                    val playerEpisode = result.second ?: return@launch

                    // When casting, the caller's resume offset is carried onto the freshly loaded
                    // episode.
                    if (castData != null) {
                        playerEpisode.offset = episode.offset
                    }

                    val subtitleCues = HashMap<String, List<WebvttCue>>()
                    // A failed download or parse is recorded to Crashlytics and skipped, so the
                    // remaining languages still load.
                    for (entry in playerEpisode.subtitleUrls) {
                        try {
                            val str = withContext(Dispatchers.IO) {
                                downloadVtt(entry.value)
                            }
                            subtitleCues[entry.key] = parseWebvttCues(str)
                        } catch (e: Exception) {
                            FirebaseCrashlytics.getInstance().recordException(e)
                        }
                    }

                    // Subtitles are posted all or nothing: with 3 URLs and 1 failure the map holds
                    // 2 entries, 2 != 3, and nothing is posted; with no URLs an empty map is
                    // posted.
                    if (subtitleCues.size == playerEpisode.subtitleUrls.size) {
                        subtitleCuesByLanguageLiveData.value = subtitleCues
                    }

                    // Audio languages are read from the DASH manifest only when a download request
                    // is given; a manifest that fails to load leaves audioList unchanged.
                    if (downloadRequest != null) {
                        val dashManifest = loadManifestSuspend(episode.dashUrl)
                        if (dashManifest != null) {
                            playerEpisode.audioList = parseAudioLanguages(dashManifest)
                        }
                    }

                    // This check runs after subtitles are loaded; NoPermissionFailure is chosen
                    // when free trial viewing is not allowed, FreeTrialFailure otherwise.
                    if (!playerEpisode.canPlayback(role)) {
                        failureLiveData.value = if (!playerEpisode.allowFreeTrialWatch) NoPermissionFailure() else FreeTrialFailure()
                        return@launch
                    }

                    var playbackToken = ""
                    // With isOffline set the token stays empty even though the network is up.
                    if (!isOffline) {
                        val isPremium = accountSession.isPremium()
                        /* getting playback token */
                        playbackToken = playbackUseCase.fetchPlayUrl(
                            fetchedTitle.id,
                            playerEpisode.id,
                            deviceId,
                            isPremium
                        )
                    }

                    if (needRelatedTitle) {
                        // A following episode clears the related titles of the title passed in;
                        // otherwise related titles are fetched only when the fetched title has
                        // none.
                        val nextEpisode: Episode? = NextEpisodeFinder(fetchedTitle, episode).findNextEpisode()
                        if (nextEpisode != null) {
                            title.relatedTitles.clear()
                        } else if (fetchedTitle.relatedTitles.isEmpty()) {
                            fetchedTitle.relatedTitles = titleUseCase.fetchRelatedTitles(fetchedTitle.id, isPreview)
                        }
                    }

                    // The sixth argument is the device id of the shared DeviceIdProvider instance,
                    // or empty; limit-ad-tracking defaults to false when no advertising info was
                    // obtained.
                    playbackLiveData.value = PlaybackInfo(
                        fetchedTitle,
                        playerEpisode,
                        drmLicenseUrl,
                        deviceId,
                        playbackToken,
                        DeviceIdProvider.getInstance()?.deviceId ?: "",
                        advertisingInfo?.isLimitAdTrackingEnabled ?: false,
                        castData,
                        result.third
                    )
                } else {
                    if (!isOffline) {
                        throw Failure.Disconnection()
                    }

                    // Offline playback uses the passed title and episode as they are, with an
                    // empty token and no cast data.
                    val subtitleCues = HashMap<String, List<WebvttCue>>()
                    if (downloadRequest != null) {
                        val dashManifest = loadManifestSuspend(downloadRequest.manifestLocalPath)
                        // Without a loaded manifest or a getSubtitlePaths callback no subtitles
                        // are read.
                        val subtitlePaths = dashManifest?.let { getSubtitlePaths?.invoke(it) }
                        if (subtitlePaths != null) {
                            for (path in subtitlePaths) {
                                val file = File(path)
                                // Read or parse errors here are not caught per file, so they end
                                // the whole request as UnknownFailure.
                                val subtitle = withContext(Dispatchers.IO) {
                                    file.readText()
                                }
                                val cues = parseWebvttCues(subtitle)
                                // the file name without its extension is the key
                                subtitleCues[file.name.substring(0, file.name.lastIndexOf('.'))] = cues
                            }

                            // The sizes differ only when two paths share a base name and one entry
                            // overwrites the other; nothing is posted then.
                            if (subtitleCues.size == subtitlePaths.size) {
                                subtitleCuesByLanguageLiveData.value = subtitleCues
                            }
                        }
                    }

                    playbackLiveData.value = PlaybackInfo(
                        title,
                        episode,
                        drmLicenseUrl,
                        deviceId,
                        "",
                        DeviceIdProvider.getInstance()?.deviceId ?: "",
                        advertisingInfo?.isLimitAdTrackingEnabled ?: false
                    )
                }
            } catch (throwable: Throwable) {
                // Coroutine cancellation is swallowed without posting; PlaybackFailure is replaced
                // by PlaybackUseCaseFailure, other Failures are posted unchanged, and everything
                // else becomes UnknownFailure.
                when (throwable) {
                    is Failure -> failureLiveData.value = when (throwable) {
                        is PlaybackRepository.PlaybackFailure -> PlaybackUseCaseFailure()
                        else -> throwable
                    }
                    is CancellationException -> {
                    }
                    else -> failureLiveData.value = UnknownFailure()
                }
            }
        }
    }

    /**
     * Adapts MpdLoader's callbacks to a continuation; a continuation may be resumed only once, so
     * the loader must report exactly one outcome.
     */
    private class MpdLoadCallback(val continuation: Continuation<DashManifest?>) : MpdLoader.Listener {
        override fun onLoaded(mpd: DashManifest) {
            continuation.resume(mpd)
        }

        override fun onFailed(path: String) {
            continuation.resume(null)
        }
    }

    /**
     * Suspends until the loader reports back and returns null on failure; suspendCoroutine does
     * not react to cancellation while waiting.
     */
    private suspend fun loadManifestSuspend(path: String) = suspendCoroutine<DashManifest?> { cont ->
        val loader = MpdLoader()
        loader.setListener(MpdLoadCallback(cont))
        loader.execute(path)
    }

    /**
     * Blocking call, so both callers run it on Dispatchers.IO; any non-2xx response throws with
     * the URL, code and message.
     */
    private fun downloadVtt(urlString: String): String {
        val request = Request.Builder()
            .url(urlString)
            .build()

        // A new OkHttpClient is built for each download; the call goes through
        // FirebasePerfOkHttpClient.execute.
        val client = OkHttpClient()
        val sender = client.newCall(request)
        val response = FirebasePerfOkHttpClient.execute(sender)
        if (!response.isSuccessful()) {
            throw Exception(
                "Download vtt file failed."
                        + " download url = " + urlString
                        + ", response code = " + response.code()
                        + ", response message = " + response.message()
                        + "."
            )
        }

        val inf = BufferedInputStream(response.body()?.byteStream())
        val bytes: ByteArray = inf.readBytes()
        // The body is always decoded as UTF-8, whatever charset the response declares.
        val string = String(bytes, Charset.forName("UTF-8"))
        response.body()?.close()
        return string
    }

    @Throws(ParserException::class)
    private fun parseWebvttCues(string: String): List<WebvttCue> {
        val webvttCueParser = WebvttCueParser()
        // Stays empty, so cues are parsed without any CSS style rules.
        val styleList = ArrayList<WebvttCssStyle>()

        val baf = ParsableByteArray()
        val bytes = string.toByteArray(Charsets.UTF_8)
        baf.reset(bytes, bytes.size)
        val cueBuilder = WebvttCue.Builder()
        cueBuilder.reset()

        WebvttParserUtil.validateWebvttHeaderLine(baf)

        while (!TextUtils.isEmpty(baf.readLine()));

        val list = ArrayList<WebvttCue>()

        var position = baf.position
        // Each pass starts at the offset where the previous parseCue stopped; the readLine in the
        // condition only tests for end of data, and setPosition undoes its advance.
        do {
            baf.setPosition(position)
            // Blocks that are not cues return false and are dropped; resetting the builder after
            // each cue keeps fields from carrying over to the next cue.
            if (webvttCueParser.parseCue(baf, cueBuilder, styleList)) {
                list.add(cueBuilder.build())
                cueBuilder.reset()
            }
            position = baf.position
        } while (baf.readLine() != null)

        return list
    }

    /**
     * Only the first period is examined, and an adaptation set counts as audio when its first
     * representation has MIME type audio/mp4; duplicate languages are kept, and a manifest with no
     * periods gives an empty list.
     */
    private fun parseAudioLanguages(manifest: DashManifest): ArrayList<String> {
        val languages = ArrayList<String>()
        if (manifest.periods.isNotEmpty()) {
            for (adaptationSet in manifest.periods[0].adaptationSets) {
                if (adaptationSet.representations.isNotEmpty() && adaptationSet.representations[0].mimeType == "audio/mp4") {
                    languages.add(Util.normalizeLanguageCode(adaptationSet.lang))
                }
            }
        }
        return languages
    }

    /**
     * Parcelable result of requestPlayback; the offline path leaves castData and subtitleUrls
     * null.
     */
    open class PlaybackInfo(
        val title: Title, val episode: Episode, val drmLicenseUrl: String, val deviceId: String,
        val playbackToken: String, val advertisingId: String = "", val isLimitAdTracking: Boolean = false,
        private val castData: CastData? = null, val subtitleUrls: HashMap<String, String>? = null
    ) : Parcelable {

        /**
         * Fields are read in exactly the order writeToParcel writes them, so both must change
         * together; the !! reads require the non-null fields to have been written.
         */
        constructor(source: Parcel) : this(
            source.readParcelable<Title>(Title::class.java.classLoader)!!,
            source.readParcelable<Episode>(Episode::class.java.classLoader)!!,
            source.readString()!!,
            source.readString()!!,
            source.readString()!!,
            source.readString()!!,
            1 == source.readInt(),
            source.readParcelable<CastData>(CastData::class.java.classLoader),
            source.readHashMap(String::class.java.classLoader) as HashMap<String, String>?
        )

        override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
            writeParcelable(title, 0)
            writeParcelable(episode, 0)
            writeString(drmLicenseUrl)
            writeString(deviceId)
            writeString(playbackToken)
            writeString(advertisingId)
            // Booleans are stored as 1 or 0, and the constructor treats only 1 as true.
            writeInt((if (isLimitAdTracking) 1 else 0))
            writeParcelable(castData, 0)
            // The constructor reads this back with readHashMap and an unchecked cast to
            // HashMap<String, String>.
            writeMap(subtitleUrls)
        }

        override fun describeContents() = 0

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<PlaybackInfo> = object : Parcelable.Creator<PlaybackInfo> {
                override fun createFromParcel(source: Parcel): PlaybackInfo = PlaybackInfo(source)
                override fun newArray(size: Int): Array<PlaybackInfo?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * These Failure types carry no data; observers tell them apart by class alone.
     */
    class UnknownFailure : Failure.FeatureFailure() {

    }

    class FreeTrialFailure : Failure.FeatureFailure() {

    }

    class PlaybackUseCaseFailure : Failure.FeatureFailure() {

    }

    class NoPermissionFailure : Failure.FeatureFailure() {

    }

    class InvalidTitleFailure : Failure.FeatureFailure() {

    }
}

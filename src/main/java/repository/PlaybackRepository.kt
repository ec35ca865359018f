/*
 * Suspending playback calls built on BaseRepository: loading an episode's manifest and fetching a
 * play token. Each call wraps one request in suspendCoroutine, resumes with the request's result
 * on success, and on error first lets handleApiError map server, geo and auth failures. Remaining
 * errors have their message parsed as a JSON status and are raised as a PlaybackFailure subclass
 * carrying that status. Subclasses supply the manifest request through createEpisodeApi.
 */
package repository

import api.ApiError
import api.ApiStatus
import api.HttpRequest
import app.manifest.PlaybackManifestRequest
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Failure
import com.belvodex.kktv.sharelibrary.library.model.Title
import org.json.JSONObject
import playback.PlaybackTokenRequest
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

abstract class PlaybackRepository: BaseRepository() {
    abstract fun createEpisodeApi(titleId: String, episodeId: String): PlaybackManifestRequest

    /**
     * Failures raised by this repository; each subclass keeps the ApiStatus parsed from the error
     * body, or an empty one when parsing failed.
     */
    abstract class PlaybackFailure : Failure.FeatureFailure()
    class ParseFailure(private val apiStatus: ApiStatus): PlaybackFailure()
    class PermissionFailure(private val apiStatus: ApiStatus): PlaybackFailure()
    class ApiFailure(private val apiStatus: ApiStatus) : PlaybackFailure()
    class VipOnlyFailure(private val apiStatus: ApiStatus) : PlaybackFailure()

    // Manifest
    suspend fun loadEpisode(title: Title, episode: Episode) = suspendCoroutine<Triple<Title, Episode, HashMap<String, String>>> { cont ->
        val api = createEpisodeApi(title.id, episode.id)
        api.setListener(object : HttpRequest.Listener {
            override fun onSuccess() {
                // Runs before the episode lookup below, which reads from the same title.
                api.applyEpisodes(title)
                cont.resume(Triple(title, title.getEpisodeById(episode.id), api.licenseHeaders))
            }

            override fun onError(error: ApiError?) = handleApiError(cont, api, error!!) {
                // Each path resumes exactly once: the catches return or rethrow so the final
                // resume is skipped, since a second resume of a suspendCoroutine continuation
                // throws.
                val apiStatus = try {
                    ApiStatus(JSONObject(error.message))
                } catch (e: Exception) {
                    cont.resumeWithException(ParseFailure(ApiStatus()))
                    return@handleApiError
                } catch (e: Throwable) {
                    cont.resumeWithException(ParseFailure(ApiStatus()))
                    throw e
                }
                // Any error not mapped by handleApiError ends as ParseFailure, even when the body
                // parsed.
                cont.resumeWithException(ParseFailure(apiStatus))
            }
        })
        submitRequest(cont, api)
    }

    // Play token
    suspend fun fetchPlayUrl(titleId: String, episodeId: String, profile: String, isSvod: Boolean) = suspendCoroutine<String> { cont ->
        val request = PlaybackTokenRequest(titleId, episodeId, profile).apply {
            // isSvod picks the SVOD medium, otherwise AVOD.
            setMedium(if (isSvod) PlaybackTokenRequest.MediumType.SVOD else PlaybackTokenRequest.MediumType.AVOD)
        }
        request.setListener(object : HttpRequest.Listener {
            override fun onSuccess() {
                cont.resume(request.playbackToken)
            }

            override fun onError(error: ApiError?) = handleApiError(cont, request, error!!) {
                val apiStatus = try {
                    ApiStatus(JSONObject(error.message))
                } catch (e: Exception) {
                    cont.resumeWithException(ApiFailure(ApiStatus()))
                    return@handleApiError
                } catch (e: Throwable) {
                    cont.resumeWithException(ApiFailure(ApiStatus()))
                    throw e
                }
                cont.resumeWithException(
                    when {
                        // Permission is matched case-insensitively and is tested first; VIPOnly
                        // must match exactly, so a subtype of viponly becomes ApiFailure.
                        apiStatus.subtype.lowercase(Locale.getDefault()) == "permission" ->
                            PermissionFailure(apiStatus)
                        apiStatus.subtype == "VIPOnly" ->
                            VipOnlyFailure(apiStatus)
                        else -> ApiFailure(apiStatus)
                    }
                )
            }
        })
        submitRequest(cont, request)
    }
}

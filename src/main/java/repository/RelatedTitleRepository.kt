/*
 * Suspending fetches of a title and of its related titles, each wrapping one request in
 * suspendCoroutine and registering it through submitRequest. Unlike the playback calls, errors
 * skip handleApiError and always resume with UnknownError, whatever the status code or message.
 */
package repository

import api.ApiError
import api.HttpRequest
import app.api2.RelatedTitlesRdcRequest
import app.api2.RelatedTitlesRequest
import app.api2.TitleRequest
import com.belvodex.kktv.sharelibrary.library.model.Failure
import com.belvodex.kktv.sharelibrary.library.model.Title
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class RelatedTitleRepository: BaseRepository() {
    suspend fun fetchRelatedTitles(titleId: String, isRdc: Boolean) = suspendCoroutine<ArrayList<Title>> { cont ->
        val request = if (isRdc) RelatedTitlesRdcRequest(titleId) else RelatedTitlesRequest(titleId)
        request.setListener(object : HttpRequest.Listener {
            override fun onSuccess() {
                // Casts by the same isRdc flag that chose the request class, so the cast always
                // matches the created request.
                cont.resume(
                    if (isRdc) (request as RelatedTitlesRdcRequest).titles
                    else (request as RelatedTitlesRequest).titles
                )
            }

            override fun onError(error: ApiError?) {
                cont.resumeWithException(Failure.UnknownError())
            }
        })
        submitRequest(cont, request)
    }

    suspend fun fetchTitle(titleId: String) = suspendCoroutine<Title?> { cont ->
        val request = TitleRequest(titleId)
        request.setListener(object : HttpRequest.Listener {
            override fun onSuccess() {
                // The result may be null, since the suspend type is Title?.
                cont.resume(request.title)
            }

            override fun onError(error: ApiError?) {
                cont.resumeWithException(Failure.UnknownError())
            }
        })
        submitRequest(cont, request)
    }
}

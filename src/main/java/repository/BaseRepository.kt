/*
 * Shared base for repositories that bridge callback-style HTTP requests to coroutine
 * continuations. Subclasses pass each request to submitRequest, which records it against its
 * continuation and then starts it; cancel cancels and forgets every recorded request. Error
 * listeners call handleApiError to turn common server responses into Failure types before any
 * request-specific handling.
 */
package repository

import api.ApiError
import api.HttpRequest
import app.api.ApiRequest
import com.belvodex.kktv.sharelibrary.library.model.Failure
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

abstract class BaseRepository{
    private val pendingRequests = mutableMapOf<HttpRequest, Continuation<*>>()

    private fun clearRequests() {
        pendingRequests.map { it.key.cancel() }
        pendingRequests.clear()
    }

    private fun isGeoRestriction(api: ApiRequest, error: ApiError) = error.code == 403
            && api.response.message == "Forbidden: geo-restriction"

    private fun isUnauthorized(api: ApiRequest, error: ApiError) =
        error.code == 401 && (api.response.message == "unauthorized" || api.response.message == "invalid auth token")
                || error.code == 403 && api.response.message == "user is not authorized to access this resource with an explicit deny"


    /**
     * Integer division keeps the hundreds digit: 503 / 100 is 5, while a connection code such as
     * -1001 gives -10 and falls through to the later checks.
     */
    private fun isServerError(error: ApiError) = (error.code / 100) == 5

    open fun cancel() {
        clearRequests()
    }

    fun <T: Any> submitRequest(cont: Continuation<T>, api: HttpRequest) {
        pendingRequests[api] = cont
        api.execute()
    }

    protected fun <T: Any> handleApiError(cont: Continuation<T>, api: ApiRequest, error: ApiError, childAction: () -> Unit) {
        // Checked in order, so a 5xx never reaches the geo or auth checks; messages must match
        // exactly, and for 403 the geo message and the explicit-deny message lead to different
        // failures.
        when {
            isServerError(error) -> cont.resumeWithException(Failure.ServerError())
            isGeoRestriction(api, error) -> cont.resumeWithException(Failure.GeoRestrictionError())
            isUnauthorized(api, error) -> cont.resumeWithException(Failure.UnauthorizedError())
            else -> childAction()
        }
    }
}

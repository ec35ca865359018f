package errors

import api.ApiError
import api.ApiStatus

/**
 * The auth rule of AuthorizedRequest and BaseRepository.isUnauthorized, read from a request's
 * parsed status: a 401 "unauthorized" / "invalid auth token", or a 403 explicit deny. Callers ask
 * it under three names.
 */
class ErrorPolicy {

    fun isAuthError(error: ApiError, status: ApiStatus): Boolean {
        val msg = status.message.lowercase()
        return (error.code == 401 && (msg == "unauthorized" || msg == "invalid auth token"))
                || (error.code == 403 && msg == "user is not authorized to access this resource with an explicit deny")
    }

    fun isRecoverable(error: ApiError, status: ApiStatus): Boolean = isAuthError(error, status)

    fun shouldRetry(error: ApiError, status: ApiStatus): Boolean = isAuthError(error, status)
}

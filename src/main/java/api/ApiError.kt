/*
 * Turns a failed request into one error value with a type, a numeric code and a message. An HTTP
 * response gives HTTP_ERROR with the status code and the decoded body as the message. An ErrorCode
 * or a thrown exception gives a negative code with an empty message, and a CONNECTION_ERROR type
 * unless the exception falls outside the handled kinds. The three properties can be set only
 * inside the class, and here that happens only in the constructors.
 */
package api

import app.util.AppUtils
import network.NetworkStatusHelper
import okhttp3.Response
import java.io.IOException
import java.net.MalformedURLException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class ApiError {
    enum class ErrorType constructor(private val value: String) {
        NOT_ASSIGNED("Not assigned"),
        CONNECTION_ERROR("Connection error"),
        HTTP_ERROR("HTTP error");
    }

    /**
     * Stays -1, the UNKNOWN code, unless a constructor sets it; connection codes are all negative,
     * unlike HTTP status codes.
     */
    var code: Int =- 1
        private set

    var message = ""
        private set

    var type: ErrorType = ErrorType.NOT_ASSIGNED
        private set

    enum class ErrorCode(val code: Int) {
        UNKNOWN(-1),
        CANCELED(-999),
        BAD_URL(-1000),
        TIME_OUT(-1001),
        UNKNOWN_HOST(-1003),
        FAILED_TO_CONNECT_HOST(-1004),
        CONNECTION_LOST(-1005),
        NO_CONNECTION(-1009);

        companion object
    }

    constructor(error: Response) {
        type = ErrorType.HTTP_ERROR
        code = error.code()
        // If reading the body fails, message keeps its empty default.
        try {
            message = AppUtils.bytesToString(error.body()!!.bytes(), HttpRequest.isGzipEncoded(error))
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    constructor(errorCode: ErrorCode) {
        type = ErrorType.CONNECTION_ERROR
        this.code = errorCode.code
    }

    constructor(e: Exception) {
        type = ErrorType.CONNECTION_ERROR
        // Offline state is checked before the exception kind, so while offline every exception,
        // even a timeout, becomes CONNECTION_LOST.
        if (!NetworkStatusHelper.getInstance().isOnline) {
            code = ErrorCode.CONNECTION_LOST.code
        } else if (e is MalformedURLException || e is PortUnreachableException) {
            code = ErrorCode.BAD_URL.code
        } else if (e is UnknownHostException) {
            code = ErrorCode.UNKNOWN_HOST.code
        } else if (e is NoRouteToHostException) {
            code = ErrorCode.FAILED_TO_CONNECT_HOST.code
        } else if (e is SocketTimeoutException) {
            code = ErrorCode.TIME_OUT.code
        } else if (e is IOException) {
            // Only an IOException whose message contains Canceled, case-sensitive, maps to
            // CANCELED; a null message or any other text gives UNKNOWN.
            code = if (e.message?.contains("Canceled") == true) ErrorCode.CANCELED.code else ErrorCode.UNKNOWN.code
        } else {
            type = ErrorType.NOT_ASSIGNED
            code = ErrorCode.UNKNOWN.code
        }
    }
}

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
     * Starts at -1, the same value as ErrorCode.UNKNOWN.
     */
    var errorCode: Int =- 1
        private set

    var errorMessage = ""
        private set

    var errorType: ErrorType = ErrorType.NOT_ASSIGNED
        private set

    /**
     * Connection codes are negative, so they don't overlap the HTTP status codes set by the
     * Response constructor.
     */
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
        errorType = ErrorType.HTTP_ERROR
        errorCode = error.code()
        // If reading the body fails, errorMessage keeps its empty default.
        try {
            errorMessage = AppUtils.bytesToString(error.body()!!.bytes(), HttpRequest.isGzipEncoded(error))
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    constructor(errorCode: ErrorCode) {
        errorType = ErrorType.CONNECTION_ERROR
        this.errorCode = errorCode.code
    }

    constructor(e: Exception) {
        errorType = ErrorType.CONNECTION_ERROR
        // Offline is checked first, so any exception raised while offline maps to CONNECTION_LOST.
        if (!NetworkStatusHelper.getInstance().isOnline) {
            errorCode = ErrorCode.CONNECTION_LOST.code
        } else if (e is MalformedURLException || e is PortUnreachableException) {
            errorCode = ErrorCode.BAD_URL.code
        } else if (e is UnknownHostException) {
            errorCode = ErrorCode.UNKNOWN_HOST.code
        } else if (e is NoRouteToHostException) {
            errorCode = ErrorCode.FAILED_TO_CONNECT_HOST.code
        } else if (e is SocketTimeoutException) {
            errorCode = ErrorCode.TIME_OUT.code
        } else if (e is IOException) {
            errorCode = if (e.message?.contains("Canceled") == true) ErrorCode.CANCELED.code else ErrorCode.UNKNOWN.code
        } else {
            // Exceptions that are not IO-related are not classed as connection errors.
            errorType = ErrorType.NOT_ASSIGNED
            errorCode = ErrorCode.UNKNOWN.code
        }
    }
}

package com.belvodex.kktv.sharelibrary.library.model

/**
 * Why a repository call failed. The common cases are here; a feature adds its own by extending
 * FeatureFailure.
 */
sealed class Failure : Throwable() {
    class UnknownError : Failure()
    class ServerError : Failure()
    class GeoRestrictionError : Failure()
    class UnauthorizedError : Failure()
    class Disconnection : Failure()

    abstract class FeatureFailure : Failure()
}

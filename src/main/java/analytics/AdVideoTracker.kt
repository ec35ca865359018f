/*
 * Reports video ad request, response, start and stop events, each merging the parent's title
 * properties with ad-specific fields. The started flag pairs starts with stops: a start is sent
 * only when none is open, and a stop only when one is. Ad details come from an IMA Ad when one is
 * given, otherwise from a Bundle's AdId, AdTitle, AdSystem and CreativeDurationMs keys.
 */
package analytics

import android.os.Bundle
import com.google.ads.interactivemedia.v3.api.Ad
import java.util.LinkedHashMap

class AdVideoTracker: ContentPropertyTracker<AdVideoTracker>() {
    enum class AdPosition(val value: String) {
        UNKNOWN(""),
        PRE_ROLL("preroll"),
        MID_ROLL("midroll"),
        POST_ROLL("postroll"),
        REWARDED("rewarded")
    }

    enum class RewardedAdOutcome(val value: String) {
        UNKNOWN(""),
        ENDED("rewarded ad ended"),
        CLICKED("rewarded ad clicked"),
        CLOSED("rewarded ad closed"),
        FAILED("rewarded ad failed")
    }

    /**
     * Set by the caller before trackStarted; only the start event carries it.
     */
    var adSource: String = ""
    /**
     * True between a sent start and its matching stop; a repeated start or stop without the other
     * is dropped.
     */
    private var started = false

    fun trackRequestResponse(adType: String, result: String = "success") {
        val properties = LinkedHashMap<String, Any?>()
        properties.putAll(titleProperties())
        properties["ad type"] = adType
        properties["response result"] = result
        dispatch({ tracker, property -> tracker.trackEvent("Ad Video Request Response", property) }, properties)
    }

    fun trackRequestSent(adType: String, requestUrl: String) {
        val properties = LinkedHashMap<String, Any?>()
        properties.putAll(titleProperties())
        properties["ad type"] = adType
        properties["request url"] = requestUrl
        dispatch({ tracker, property -> tracker.trackEvent("Ad Video Request Sended", property) }, properties)
    }

    fun trackStarted(type: String, ad: Ad? = null, bundle: Bundle? = null) {
        if (started) return
        started = true

        val properties = LinkedHashMap<String, Any?>()
        properties.putAll(titleProperties())
        properties["ad type"] = type
        properties["ad source"] = adSource

        // The Ad object wins; the bundle is read only when ad or its field is null, and the value
        // stays null when both are absent.
        val adId = ad?.adId ?: bundle?.getString("AdId", "")
        properties["ad id"] = adId

        val adTitle = ad?.title ?: bundle?.getString("AdTitle", "")
        properties["ad title"] = adTitle

        // There is no bundle fallback, so the description is null whenever no Ad is given.
        properties["ad description"] = ad?.description

        val adSystem = ad?.advertiserName ?: bundle?.getString("AdSystem", "")
        properties["ad advertiser name"] = adSystem

        // The bundle value is in milliseconds and integer-divided to seconds, e.g. 15500 becomes
        // 15; a missing key yields 0.
        val adDuration = ad?.duration ?: bundle?.run { getInt("CreativeDurationMs", 0) / 1000}
        properties["ad duration"] = adDuration

        dispatch({ tracker, property -> tracker.trackEvent("Ad Video Started", property) }, properties)
    }

    /**
     * Unlike trackStarted, this event omits ad source; played duration and count are sent as
     * given, null included.
     */
    fun trackStopped(type: String, reason: String, playedDuration: Long? = null, playedCount: Int? = null, ad: Ad? = null, bundle: Bundle? = null) {
        if (!started) return
        started = false

        val properties = LinkedHashMap<String, Any?>()
        properties.putAll(titleProperties())
        properties["trigger condition"] = reason
        properties["ad video played duration"] = playedDuration
        properties["ad video played count"] = playedCount
        properties["ad type"] = type

        val adId = ad?.adId ?: bundle?.getString("AdId", "")
        properties["ad id"] = adId

        val adTitle = ad?.title ?: bundle?.getString("AdTitle", "")
        properties["ad title"] = adTitle

        properties["ad description"] = ad?.description

        val adSystem = ad?.advertiserName ?: bundle?.getString("AdSystem", "")
        properties["ad advertiser name"] = adSystem

        val adDuration = ad?.duration ?: bundle?.run { getInt("CreativeDurationMs", 0) / 1000}
        properties["ad duration"] = adDuration

        dispatch({ tracker, property -> tracker.trackEvent("Ad Video Stopped", property) }, properties)
    }
}

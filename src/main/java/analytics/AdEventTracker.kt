/*
 * Sends ad click, impression and upgrade-button events that carry ad details from one shared
 * property map. withAd or withAdId clears the map, fills it and returns the tracker for chaining;
 * a track method then adds the ad type and dispatches.
 */
package analytics

import com.belvodex.kktv.sharelibrary.library.model.Ad
import java.util.LinkedHashMap

class AdEventTracker: AnalyticsTracker() {
    enum class AdType(val value: String) {
        FULL_SCREEN("fullscreen"),
        ANNOUNCE("announce event"),
        GOOGLE("google")
    }

    /**
     * Shared across calls: an ad type written by a track method stays until the next withAd or
     * withAdId clears it, so tracking without one reuses the previous ad's fields.
     */
    private val properties = LinkedHashMap<String, Any?>()

    fun trackAdClicked(adType: AdType) {
        properties["ad type"] = adType.value
        dispatch({ tracker, property -> tracker.trackEvent("AD Clicked", property) }, properties)
    }

    fun trackAdImpression(adType: AdType) {
        properties["ad type"] = adType.value
        dispatch({ tracker, property -> tracker.trackEvent("AD Impression Exposed", property) }, properties)
    }

    fun withAd(ad: Ad): AdEventTracker {
        properties.clear()
        properties["ad id"] = ad.adId
        properties["ad name"] = ad.adName
        properties["ad provider"] = ad.adProvider
        properties["ad action link"] = ad.adActionLink
        properties["ad source"] = ad.adSource
        properties["ad target membership"] = ad.adTarget
        return this
    }

    fun withAdId(id: String): AdEventTracker {
        properties.clear()
        properties["ad id"] = id
        return this
    }

    fun trackUpgradeButtonClicked() {
        properties["ad type"] = AdType.FULL_SCREEN.value
        dispatch({ tracker, property -> tracker.trackEvent("Upgrade Button Clicked", property) }, properties)
    }
}

/*
 * Sends its event through the inherited dispatch with an empty property map.
 */
package com.belvodex.kktv.library.tracking.event.history

import analytics.AnalyticsTracker

/**
 * "Watch History Edit Clicked".
 */
class WatchHistoryEditEvent : AnalyticsTracker() {
    fun send() {
        dispatch({ tracker, property -> tracker.trackEvent("Watch History Edit Clicked", property) }, linkedMapOf())
    }
}

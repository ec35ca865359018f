/*
 * Holds one location, MY_PAGE unless setLocation changes it. send dispatches the page-view event
 * with that location's value.
 */
package com.belvodex.kktv.library.tracking.event.history

import analytics.AnalyticsTracker

/**
 * "Watch History Viewed", with where the user came from.
 */
class WatchHistoryPageEvent : AnalyticsTracker() {
    /**
     * value is the string that is sent, not the enum name.
     */
    enum class Location(val value: String) {
        MY_PAGE("my page"),
        FEATURED("featured page")
    }

    private var location = Location.MY_PAGE

    fun setLocation(location: Location) {
        this.location = location
    }

    fun send() {
        dispatch({ tracker, property -> tracker.trackEvent("Watch History Viewed", property) },
            linkedMapOf("location" to location.value))
    }
}

/*
 * Defines the four calls every analytics backend receives: user ID with optional alias, user
 * property set and increment, and named events with a property map.
 */
package app.analytics

abstract class AnalyticsTracker {
    abstract fun setUserId(id: String?, alias: String?)
    abstract fun setUserProperties(map: LinkedHashMap<String, Any?>)
    abstract fun incrementUserProperty(name: String?, count: Int)
    abstract fun trackEvent(name: String, map: LinkedHashMap<String, Any?>)
}

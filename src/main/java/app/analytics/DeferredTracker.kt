/*
 * Gates trackEvent so that a subclass's sendEvent runs for at most one event per arm() call; every
 * trackEvent clears the flag, whether or not it sent anything.
 */
package app.analytics

abstract class DeferredTracker : AnalyticsTracker() {
    private var armed = false

    // Only the first event after arm() is sent
    override fun trackEvent(name: String, map: LinkedHashMap<String, Any?>) {
        if (armed) {
            sendEvent(name, map)
        }
        armed = false
    }

    fun arm() {
        armed = true
    }

    abstract fun sendEvent(name: String, map: LinkedHashMap<String, Any?>)
}

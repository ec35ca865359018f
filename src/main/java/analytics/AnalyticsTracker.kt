/*
 * Fans each analytics event out to a per-instance list of trackers: one AmplitudeTracker plus
 * every tracker in globalTrackers at construction time. A fixed set of common properties is built
 * once in init and merged into each event's map before dispatch. Device mode and network type are
 * read only then, so setDeviceMode must run before an instance is built for the new mode to reach
 * its events, and a later network change is not reflected.
 */
package analytics

import com.belvodex.kktv.sharelibrary.library.model.Collection
import network.NetworkStatusHelper
import app.analytics.AmplitudeTracker
import app.analytics.AnalyticsTracker as EventTracker

open class AnalyticsTracker {
    companion object {
        private var deviceMode: String = "android"

        fun setDeviceMode(deviceMode: String) {
            AnalyticsTracker.deviceMode = deviceMode
        }

        private val globalTrackers: ArrayList<EventTracker> = ArrayList()
    }

    private val trackers: ArrayList<EventTracker> = ArrayList()
    private val commonProperties: LinkedHashMap<String, Any>

    init {
        val properties = LinkedHashMap<String, Any>()
        properties["log version"] = "0.7.0"
        // Reads the companion's current deviceMode, which defaults to "android".
        properties["device mode"] = deviceMode
        properties["internet connection type"] = NetworkStatusHelper.getInstance().networkType.typeName
        commonProperties = properties
        addTracker(AmplitudeTracker())
        // Add global trackers
        for (t in globalTrackers) {
            addTracker(t)
        }
    }

    /**
     * Gives a copy, so a caller that adds keys (title properties) leaves the common set unchanged.
     */
    fun getCommonProperties(): LinkedHashMap<String, Any?> = LinkedHashMap(commonProperties)

    protected fun addTracker(tracker: EventTracker) {
        trackers.add(tracker)
    }

    /**
     * Returns the names of the elements that are Collection instances, skipping all others; gives
     * null rather than an empty list when the input is empty or holds no Collection.
     */
    protected fun extractNames(dataArray: ArrayList<*>): ArrayList<String>? {
        val retArray = ArrayList<String>()
        dataArray.forEach {
            if (it is Collection) {
                retArray.add(it.name)
            }
        }
        return if (retArray.isEmpty())
            null
        else
            retArray
    }

    open fun dispatch(action: Action2, property: LinkedHashMap<String, Any?>) {
        // Common keys overwrite any caller entry with the same key, so common values always win.
        property.putAll(commonProperties)
        trackers.forEach { action.track(it, property) }
    }

    fun interface Action2 {
        fun track(tracker: EventTracker, property: LinkedHashMap<String, Any?>)
    }
}

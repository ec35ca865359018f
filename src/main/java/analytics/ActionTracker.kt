package analytics

import com.belvodex.kktv.sharelibrary.library.model.Collection
import network.NetworkStatusHelper
import app.analytics.AmplitudeTracker
import tracking.AnalyticsTracker

/**
 * Each instance fixes its tracker list at construction: an AmplitudeTracker first, then whatever
 * globalTrackers held at that moment.
 */
abstract class ActionTracker {
    companion object {
        private var deviceMode: String = "android"

        fun setDeviceMode(deviceMode: String) {
            ActionTracker.deviceMode = deviceMode
        }

        private val globalTrackers: ArrayList<AnalyticsTracker> = ArrayList()
    }

    private val trackers: ArrayList<AnalyticsTracker> = ArrayList()
    open val commonProperties: LinkedHashMap<String, Any>

    init {
        val properties = LinkedHashMap<String, Any>()
        properties["log version"] = "0.7.0"
        // Device mode and connection type are read once here, so setDeviceMode or a network change
        // later does not alter existing instances.
        properties["device mode"] = deviceMode
        properties["internet connection type"] = NetworkStatusHelper.getInstance().networkType.label
        commonProperties = properties
        addTracker(AmplitudeTracker())
        // Add global trackers
        for (t in globalTrackers) {
            addTracker(t)
        }
    }

    protected fun addTracker(tracker: AnalyticsTracker) {
        trackers.add(tracker)
    }

    /**
     * Gives null, not an empty list, when no element is a Collection.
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

    open fun dispatch(action: Action, property: LinkedHashMap<String, Any>) {
        // Common keys overwrite any same-named keys the caller put in property, and the caller's
        // map is modified.
        property.putAll(commonProperties)
        trackers.forEach { action.track(it, property) }
    }

    interface Action {
        fun track(tracker: AnalyticsTracker, property: LinkedHashMap<String, Any>)
    }
}

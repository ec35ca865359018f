/*
 * Passes download lifecycle events to registered observers through a shared instance from
 * getInstance. Download code calls a notify method, and each observer in the set receives the same
 * episode id plus the error or progress value where one is given. Observers join with addObserver
 * and leave with removeObserver. The set keeps strong references, so an observer is called until
 * it is removed.
 */
package offline.ui

import eventbus.EventBus

class DownloadObserverHub {
    /**
     * Because this is a set, adding the same observer twice keeps one entry, and each observer is
     * called once per notification.
     */
    private val observers = mutableSetOf<DownloadObserver>()

    fun notifyDownloadStarted(episodeID: String) {
        for (observer in observers) {
            observer.onDownloadStarted(episodeID)
        }
    }

    fun notifyDownloadFinished(episodeID: String) {
        for (observer in observers) {
            observer.onDownloadFinished(episodeID)
        }
    }

    fun notifyDownloadFailed(episodeID: String, error: DownloadError) {
        for (observer in observers) {
            observer.onDownloadFailed(episodeID, error)
        }
    }

    fun notifyProgress(episodeID: String, progress: Int) {
        for (observer in observers) {
            observer.onProgress(episodeID, progress)
        }
    }

    fun notifyDownloadRemoved(episodeID: String) {
        for (observer in observers) {
            observer.onDownloadRemoved(episodeID)
        }
    }

    fun addObserver(observer: DownloadObserver) {
        if (!observers.contains(observer)) {
            observers.add(observer)
        }
    }

    fun removeObserver(observer: DownloadObserver) {
        if (observers.contains(observer)) {
            observers.remove(observer)
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: DownloadObserverHub? = null

        // Double-checked lazy creation of the shared hub.
        fun getInstance(): DownloadObserverHub {
            // After the hub exists, the volatile read outside the lock skips synchronization. The
            // second read inside the lock stops two racing threads from each creating a hub.
            val instance = INSTANCE
            if (instance == null) {
                synchronized(EventBus::class.java) {
                    val instance2 = INSTANCE
                    if (instance2 == null) {
                        INSTANCE = DownloadObserverHub()
                    }
                }
            }
            return INSTANCE!!
        }
    }

    interface DownloadObserver {
        fun onDownloadStarted(episodeID: String)
        fun onDownloadFinished(episodeID: String)
        fun onDownloadFailed(episodeID: String, downloadError: DownloadError)
        fun onProgress(episodeID: String, progress: Int)
        fun onDownloadRemoved(episodeID: String)
    }

    enum class DownloadError(error: String) {
        ILLEGAL_IP("illegal_ip"),
        LICENSE_UPDATE_FAILED("license_update_failed"),
        TITLE_INVALID("title_invalid")
    }
}

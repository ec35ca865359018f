/*
 * Reports a "Collection Viewed" event in one call. trackCollectionViewed turns the collection type
 * into a readable label and dispatches the id, label and name, in that order, through a
 * CollectionViewedSender, which names the event on the tracker. Nothing is kept between calls.
 */
package app.analytics2

import analytics.AnalyticsTracker

class CollectionViewedEvent : AnalyticsTracker() {
    enum class CollectionType {
        UNKNOWN,
        GENRE,
        DOWNLOAD,
        SEARCH,
        CAST,
        DIRECTOR,
        WRITER,
        COUNTRY,
        THEME,
        TAG,
        PROVIDER,
        DEEP_LINK,
        TITLE_LIST
    }

    fun trackCollectionViewed(type: CollectionType, id: String?, name: String?) {
        // The id and name are passed on exactly as given, null included.
        dispatch(CollectionViewedSender(), linkedMapOf<String, Any?>(
            "collection id" to id,
            "collection display type" to describeType(type),
            "collection name" to name,
        ))
    }

    private fun describeType(type: CollectionType): String {
        // UNKNOWN, and any constant added later without its own branch, falls to the else branch
        // and sends an empty label; DOWNLOAD, for example, sends "download list".
        return when (type) {
            CollectionType.GENRE -> "genre"
            CollectionType.DOWNLOAD -> "download list"
            CollectionType.SEARCH -> "search result"
            CollectionType.CAST -> "casts"
            CollectionType.DIRECTOR -> "directors"
            CollectionType.WRITER -> "writers"
            CollectionType.COUNTRY -> "country"
            CollectionType.THEME -> "theme"
            CollectionType.TAG -> "tag"
            CollectionType.PROVIDER -> "content providers"
            CollectionType.DEEP_LINK -> "deeplink"
            CollectionType.TITLE_LIST -> "title list"
            else -> ""
        }
    }

    class CollectionViewedSender internal constructor() : AnalyticsTracker.Action2 {
        override fun track(
            tracker: app.analytics.AnalyticsTracker,
            property: LinkedHashMap<String, Any?>,
        ) {
            tracker.trackEvent("Collection Viewed", property)
        }
    }
}

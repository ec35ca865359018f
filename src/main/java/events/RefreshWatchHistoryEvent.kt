package events

/**
 * The watch history changed; App asks Dart to reload it.
 */
open class RefreshWatchHistoryEvent

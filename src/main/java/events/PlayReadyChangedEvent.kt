package events

/**
 * A download or playback setting changed; App sends the whole settings map to Dart.
 */
class PlayReadyChangedEvent

package events

/**
 * A deep link for the Flutter home screen to open; App forwards the url to Dart.
 */
class DeepLinkEvent(val url: String)

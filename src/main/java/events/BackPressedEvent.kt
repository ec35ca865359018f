package events

/**
 * Back was pressed on the home screen; App forwards it to Dart.
 */
class BackPressedEvent

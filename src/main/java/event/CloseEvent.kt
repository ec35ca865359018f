package event

/**
 * Closes the page in the foreground.
 */
class CloseEvent

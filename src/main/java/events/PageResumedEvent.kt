package events

/**
 * The home screen was resumed.
 */
class PageResumedEvent

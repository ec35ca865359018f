package events

/**
 * The promotion step of the home screen's start is over (no promotion to show, or its dialog was
 * dismissed).
 */
class UpgradeRequestEvent

package event

import app.features.RatingEvents

/**
 * Asks the page in the foreground to show the rating prompt.
 */
class PromptEvent(val payload: RatingEvents.RatingTiming)

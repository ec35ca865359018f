package events

/**
 * An offline episode whose title is no longer valid was tapped.
 */
class OpenTitleAction(val episodeId: String)

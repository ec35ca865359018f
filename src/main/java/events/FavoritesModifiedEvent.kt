package events

/**
 * A title was added to or removed from the favorites.
 */
class FavoritesModifiedEvent

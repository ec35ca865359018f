package app.analytics2;

/**
 * Where a play action was triggered from.
 * */
public enum PlaySource {
    /**
     * Declaration order fixes ordinal(); add new sources at the end if ordinals are stored.
     */
    UNKNOWN,
    HISTORY, // play titles from watch history
    OFFLINE, // Play titles from download page
    LAST_PLAYED, // Play titles in last played
    DETAIL_EPISODE, // Play titles triggered from title detail page
    PLAYER_EPISODE, // Play titles triggered from player episode list
    NEXT, // Play titles triggered from "next"
    EXTRA // Play titles triggered from extra
}

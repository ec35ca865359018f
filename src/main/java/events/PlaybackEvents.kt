package events

class PlaybackEvents {
    /**
     * The player's playback state changed.
     */
    class StateChanged
}

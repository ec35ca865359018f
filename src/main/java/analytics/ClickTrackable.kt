package analytics

/**
 * An event that is sent when its item is clicked.
 */
interface ClickTrackable {
    fun trackClick()
}

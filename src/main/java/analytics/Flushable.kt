package analytics

/**
 * An event that holds its properties until flush() sends them.
 */
interface Flushable {
    fun flush()
}

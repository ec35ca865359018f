/*
 * Holds one shared counter that callers can raise by one or reset to zero.
 */
package app.ads

internal class AdCounter private constructor() {
    companion object {
        val instance = AdCounter()
    }

    var count: Int = 0
        private set

    fun increment() {
        this.count++
    }

    fun reset() {
        this.count = 0
    }

}

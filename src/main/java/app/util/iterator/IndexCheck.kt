/*
 * Rejects an end index beyond size; equal to size passes.
 */
package app.util.iterator

internal fun checkToIndex(toIndex: Int, size: Int) {
    if (toIndex > size) throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
}

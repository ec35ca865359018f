/*
 * Iterates over an array in order. A next past the end moves the index back before throwing
 * NoSuchElementException, so the position stays at array.size.
 */
package kotlin.jvm.internal

import java.util.NoSuchElementException

private class a_2<T>(private val array: Array<out T>): Iterator<T> {
    private var index = 0

    public override fun hasNext(): Boolean {
        return index < array.size
    }

    public override fun next(): T {
        try {
            return array[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            index--
            throw NoSuchElementException(e.message)
        }
    }
}

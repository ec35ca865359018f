/*
 * Base for iterators that yield elements one at a time from computeNext, which must call setNext
 * with a value or done when exhausted.
 */
package app.util.iterator

abstract class AbstractIterator<T> : Iterator<T> {
    private var state = State.NotReady

    protected abstract fun computeNext()

    private var value: T? = null

    private fun tryToComputeNext(): Boolean {
        // Failed is set first, so a computeNext that calls neither setNext nor done ends iteration
        // and makes the next hasNext throw.
        state = State.Failed
        computeNext()
        return state == State.Ready
    }

    protected fun done() {
        state = State.Done
    }

    protected fun setNext(value: T) {
        this.value = value
        this.state = State.Ready
    }

    override operator fun hasNext(): Boolean {
        require(state != State.Failed)
        return when (state) {
            State.Done -> false
            State.Ready -> true
            else -> tryToComputeNext()
        }
    }

    override fun next(): T {
        if (!hasNext()) throw NoSuchElementException()
        state = State.NotReady
        return value as T
    }

    private enum class State { Ready, NotReady, Done, Failed }
}

@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutines

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

/**
 * Runs this block in the current thread, within the thread context of [completion],
 * and resumes the completion directly unless the block suspended.
 */
internal fun <R, T> (suspend (R) -> T).runUndispatchedResuming(receiver: R, completion: Continuation<T>) {
    // Every resume goes through d, which debug probes may wrap around completion.
    val d = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        // The completion's thread context is installed only for the synchronous part. It is
        // restored in finally, even when the block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, d)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // A failure in the block goes to completion, not to the caller.
        d.resumeWith(Result.failure(e))
        return
    }
    // When the block suspends, it resumes completion itself later, so nothing is delivered here.
    if (value !== COROUTINE_SUSPENDED)
        d.resumeWith(Result.success(value as T))
}

/**
 * Runs this block in the current thread with this coroutine as its continuation and returns
 * its final state, or [COROUTINE_SUSPENDED] when it suspended or is waiting for its children.
 */
internal fun <T, R> ScopeCoroutine<T>.runUndispatchedOrReturn(receiver: R, block: suspend R.() -> T): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        // Wrapping the exception lets it take the same completion path as a normal result.
        CompletedExceptionally(e)
    }
    return if (result === COROUTINE_SUSPENDED) {
        COROUTINE_SUSPENDED
    } else {
        val state = makeCompletingOnce(result)
        // While children are still running, report suspension. This coroutine finishes when they
        // do.
        if (state === COMPLETING_WAITING_CHILDREN) COROUTINE_SUSPENDED else {
            // An exceptional final state is rethrown to the caller instead of being returned.
            if (state is CompletedExceptionally) throw state.cause
            state.unboxState()
        }
    }
}

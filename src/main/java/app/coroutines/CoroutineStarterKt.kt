@file:OptIn(InternalCoroutinesApi::class)

package app.coroutines

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

/**
 * Resumes [completion] with the given exception and rethrows it.
 */
private fun resumeWithExceptionAndRethrow(completion: Continuation<*>, e: Throwable) {
    // The awaiting side receives the failure first, then the same exception reaches the caller.
    completion.resumeWith(Result.failure(e))
    throw e
}

/**
 * Resumes this continuation with [Unit] through its dispatcher, in a cancellable way.
 * If starting fails, [completion] is resumed with the exception and the exception is rethrown.
 */
fun Continuation<Unit>.startCoroutine(
    completion: Continuation<*>
) {
    try {
        // intercepted() routes the resume through the context's dispatcher instead of running the
        // body in this call.
        intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        resumeWithExceptionAndRethrow(completion, e)
    }
}

/**
 * Creates a coroutine from this block with the given [receiver] and starts it through its dispatcher,
 * in a cancellable way.
 * If starting fails, [completion] is resumed with the exception and the exception is rethrown.
 */
fun <R, T> (suspend R.() -> T).startCoroutineCancellable(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) {
    try {
        // The coroutine is created without a dispatcher and then intercepted, so its first step is
        // dispatched. The cancellable resume of kotlinx.coroutines 1.11 takes no onCancellation.
        val d = this.createCoroutineUnintercepted(receiver, completion).intercepted()
        d.resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        resumeWithExceptionAndRethrow(completion, e)
    }
}

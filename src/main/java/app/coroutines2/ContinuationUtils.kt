/*
 * Turns a suspend lambda with a receiver into an unstarted continuation, and finds the
 * interceptor-wrapped form of a continuation. The caller must resume the returned continuation
 * with Unit to run the body.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutines2

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

fun <R, T> (suspend R.() -> T).createCoroutine(receiver: R, completion: Continuation<T>): Continuation<Unit> {
    val probeCompletion = probeCoroutineCreated(completion)
    val block = this as (Any?, Continuation<Any?>) -> Any?
    return if (this is BaseContinuationImpl)
        create(receiver, probeCompletion)
    else {
        val context = probeCompletion.context
        // An empty context needs no interceptor, so the restricted wrapper is enough; any other
        // context gets the full one.
        if (context == EmptyCoroutineContext) {
            UninterceptedCoroutine(probeCompletion, block, receiver)
        } else {
            InterceptedCoroutine(probeCompletion, context, block, receiver)
        }
    }
}

fun <T> Continuation<T>.intercepted(): Continuation<T> =
    (this as? ContinuationImpl)?.intercepted() as? Continuation<T> ?: this

/*
 * Wraps a plain function of receiver and continuation in a two-step state machine, for completions
 * that carry a real context so that interception can apply.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutines2

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Runs [block] once on the given, non-empty context.
 */
internal class InterceptedCoroutine(
    completion: Continuation<*>,
    context: CoroutineContext,
    private val block: (Any?, Continuation<Any?>) -> Any?,
    private val receiver: Any?
) : ContinuationImpl(completion as Continuation<Any?>, context) {
    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            // The first resume rethrows any start failure and then calls the block. If the block
            // suspends, its later result arrives in step 1.
            0 -> {
                label = 1
                result.getOrThrow()
                return block.invoke(receiver, this)
            }
            1 -> {
                label = 2
                return result.getOrThrow()
            }
            else -> throw IllegalStateException("This coroutine had already completed")
        }
    }
}

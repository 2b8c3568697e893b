/*
 * Helpers for running a flow step directly in the calling thread under another coroutine context,
 * and for stopping a collection early after one value. withContextUndispatched swaps in the
 * context's thread context elements, starts the block without dispatch and restores them when it
 * returns or suspends.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.flow.FlowCollector

object FlowInternals {
    /** The number of thread context elements in [context]; 0 lets the undispatched run skip them. */
    fun threadContextElements(context: CoroutineContext): Any =
        context.fold(0) { count, element -> if (element is ThreadContextElement<*>) count + 1 else count }

    /** Runs [block] with [value] in this thread, under [newContext] and its thread context elements. */
    @Suppress("UNCHECKED_CAST")
    fun withContextUndispatched(
        newContext: CoroutineContext,
        value: Any?,
        countOrElement: Any?,
        block: suspend (Any?) -> Unit,
        uCont: Continuation<Unit>
    ): Any? {
        // A zero count means there are no elements to swap.
        val elements = if (countOrElement == 0) emptyList() else newContext.fold(emptyList<ThreadContextElement<Any?>>()) { list, element ->
            if (element is ThreadContextElement<*>) list + (element as ThreadContextElement<Any?>) else list
        }
        val states = elements.map { it.updateThreadContext(newContext) }
        try {
            return block.startCoroutineUninterceptedOrReturn(value, ContextContinuation(uCont, newContext))
        } finally {
            // Restored in reverse of setup order, in finally, so each element gets back its own
            // saved state even when the block throws or suspends.
            for (i in elements.indices.reversed()) elements[i].restoreThreadContext(newContext, states[i])
        }
    }

    /** Emits [value] downstream, then aborts the collection that [owner] started. */
    fun emitAbort(downstream: FlowCollector<Any?>, value: Any?, owner: Any?, continuation: Continuation<Unit>): Any? =
        suspend {
            downstream.emit(value)
            // The exception carries owner so whoever catches it can tell that it ended its own
            // collection.
            throw AbortFlowException(owner)
        }.startCoroutineUninterceptedOrReturn(continuation)
}

/**
 * Passes results straight to uCont but reports the new context, so the block runs under it.
 */
class ContextContinuation(private val uCont: Continuation<Unit>, override val context: CoroutineContext) : Continuation<Unit> {
    override fun resumeWith(result: Result<Unit>) = uCont.resumeWith(result)
}

class AbortFlowException(val owner: Any?) : CancellationException("Flow was aborted, no more elements needed")

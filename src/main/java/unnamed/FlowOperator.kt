package unnamed

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards values to a downstream collector in one of three variants:
 * 0 skips values while the predicate holds, 1 counts values and hands them to
 * [FlowInternals.emitAbort] once the count reaches one, 2 emits them through
 * [FlowInternals.withContextUndispatched] in a stored context.
 */
class FlowOperator : FlowCollector<Any?> {
    @JvmField
    val variant: Int
    @JvmField
    val state: Any?
    @JvmField
    val target: Any?
    @JvmField
    val argument: Any?

    constructor(downstream: FlowCollector<Any?>, context: CoroutineContext) {
        // Fixes variant 2, so emit later hands the stored context, target and the reference to the
        // downstream's emit to withContextUndispatched.
        this.variant = 2
        this.state = context
        this.target = FlowInternals.threadContextElements(context)
        this.argument = downstream::emit
    }

    constructor(state: Serializable, downstream: FlowCollector<Any?>, argument: Any?, variant: Int) {
        this.variant = variant
        this.state = state
        this.target = downstream
        this.argument = argument
    }

    override suspend fun emit(value: Any?) {
        when (variant) {
            0 -> {
                // Set once the predicate has failed; from then on every value passes through
                val emitting = state as Ref.BooleanRef
                if (emitting.element) {
                    (target as FlowCollector<Any?>).emit(value)
                    return
                }
                // Matching values are dropped. The first value that fails the predicate is emitted
                // and sets the flag.
                val matches = (argument as suspend (Any?) -> Boolean).invoke(value)
                if (!matches) {
                    emitting.element = true
                    (target as FlowCollector<Any?>).emit(value)
                }
            }
            1 -> {
                val counter = state as Ref.IntRef
                // The counter is incremented before the check, so the value being emitted is
                // already counted.
                val count = ++counter.element
                val downstream = target as FlowCollector<Any?>
                if (count >= 1) {
                    // The block always returns COROUTINE_SUSPENDED, so emit resumes only when
                    // emitAbort resumes the continuation.
                    suspendCoroutineUninterceptedOrReturn<Unit> { continuation ->
                        FlowInternals.emitAbort(downstream, value, argument, continuation)
                        COROUTINE_SUSPENDED
                    }
                    return
                }
                downstream.emit(value)
            }
            else -> suspendCoroutineUninterceptedOrReturn<Unit> { continuation ->
                val result = FlowInternals.withContextUndispatched(state as CoroutineContext, value, target, argument as suspend (Any?) -> Unit, continuation)
                // A result that did not suspend completes emit at once with Unit. The suspension
                // marker is passed on unchanged.
                if (result !== COROUTINE_SUSPENDED) Unit else result
            }
        }
    }
}

/*
 * Wraps a FlowCollector and filters what reaches it according to mode. Mode 0 unwraps StoreResult
 * values and turns failures into thrown exceptions. Any other mode drops nulls.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal class FlowCollectorWrapper(private val delegate: FlowCollector<Any?>, private val mode: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (mode) {
            // Unwraps store results, rethrowing failures and forwarding the data of successes
            0 -> when (val result = value as StoreResult) {
                is FailureResult -> throw result.exception
                is SuccessResult -> delegate.emit(result.value)
                is StoreValueA,
                is StoreValueB,
                is StoreValueC -> {
                    // The three StoreValue kinds must never reach this collector. Emitting one
                    // fails with IllegalStateException.
                    error("This is a bug in DataStore. Please file a bug at: " + "https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                }
                else -> throw NoWhenBranchMatchedException()
            }
            // Forwards only non-null values
            else -> if (value != null) {
                delegate.emit(value)
            }
        }
    }
}

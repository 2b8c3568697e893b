/*
 * Wraps a cancellable continuation and resumes it at most once along this path: a continuation
 * already resumed or cancelled is not active, so resume is skipped.
 */
package unnamed

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class SuspendedWaiter(val continuation: CancellableContinuation<Unit>)

object ContinuationUtils {
    /** Resumes the waiter unless it already resumed or was cancelled. */
    fun resumeOnce(waiter: SuspendedWaiter, value: Unit) {
        if (waiter.continuation.isActive) waiter.continuation.resume(value)
    }
}

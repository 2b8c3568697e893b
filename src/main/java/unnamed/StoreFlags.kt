package unnamed

import kotlin.coroutines.cancellation.CancellationException

/**
 * On failure the delay comes from the retry policy when force is set, otherwise d; a cancellation
 * is passed on. The flag is returned unchanged.
 */
suspend fun fetchStoreResult(pol: Gateway, d: Int, force: Boolean): Pair<StoreResult,Boolean> = try {
    val c = pol.fetchWithFlag(force)
    Pair(c,force)
} catch (t: Throwable) {
    if (t is CancellationException) throw t
    var h = d
    if (force) h = pol.retryPolicy().delay()
    val failureResult = FailureResult(t,h)
    Pair(failureResult,force)
}

suspend fun loadStoreResult(pol: Gateway, d: Int, force: Boolean): SuccessResult {
    val c = pol.load()
    var h = d
    if (force) {
        h = pol.retryPolicy().delay()
    }
    // A null load gives hash 0.
    return SuccessResult(c?.hashCode() ?: 0,h,c)
}

package unnamed

import kotlin.coroutines.cancellation.CancellationException

/**
 * On failure the version comes from the version counter when force is set, otherwise d; a cancellation
 * is passed on. The flag is returned unchanged.
 */
suspend fun fetchStoreResult(pol: Gateway, d: Int, force: Boolean): Pair<StoreResult,Boolean> = try {
    val c = pol.fetchWithFlag(force)
    Pair(c,force)
} catch (t: Throwable) {
    if (t is CancellationException) throw t
    var version = d
    if (force) version = pol.versionCounter().currentVersion()
    val failureResult = FailureResult(t,version)
    Pair(failureResult,force)
}

suspend fun loadStoreResult(pol: Gateway, d: Int, force: Boolean): SuccessResult {
    val c = pol.load()
    var version = d
    if (force) {
        version = pol.versionCounter().currentVersion()
    }
    // A null load gives hash 0.
    return SuccessResult(c?.hashCode() ?: 0,version,c)
}

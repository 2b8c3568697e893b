/*
 * Performs one versioned store write and can record the written value in the store's cache.
 */
package unnamed

import kotlinx.coroutines.withContext

/**
 * Increments the store's version, writes [value] within [scope] and, when [updateCache]
 * is set, updates the store's cache with the written value and its new version.
 *
 * @param scope The scope within which the write runs.
 * @param version Receives the new version of the store.
 * @param store The store being written.
 * @param value The value that is written.
 * @param updateCache Whether the cache is updated after the write.
 */
suspend fun writeStoreData(
    scope: WriteScope,
    version: IntHolder,
    store: VersionedStore,
    value: Any?,
    updateCache: Boolean
) {
    // The version is drawn first, so a write that then fails on a closed scope has still advanced
    // the counter and set version.value.
    version.value = store.versionCounter().incrementAndGetVersion()
    // Writing through a scope that was already closed is an error.
    if (scope.closed.get()) {
        throw IllegalStateException("This scope has already been closed.")
    }

    // Run the write in the scope's context
    withContext(scope.context) { scope.writeData(value) }

    if (updateCache) {
        // The cache takes this result only if no newer version is already there, so a slower write
        // cannot displace a later one; a null value hashes as 0.
        store.cache.tryUpdate(
            SuccessResult(
            value?.hashCode() ?: 0,
            version.value, value))
    }
}

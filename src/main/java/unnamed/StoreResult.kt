/*
 * Types for a versioned data store. Results are tagged with the version they were read at, a
 * counter hands out versions, and a cache keeps the newest result. It also holds the write scope
 * and int holder that writeStoreData uses.
 */
package unnamed

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext

/** A data store's state as read at [version]. */
abstract class StoreResult(val version: Int)

class SuccessResult(val valueHash: Int, version: Int, val value: Any?) : StoreResult(version)

class FailureResult(val exception: Throwable, version: Int) : StoreResult(version)

class StoreValueA(version: Int) : StoreResult(version)

class StoreValueB(version: Int) : StoreResult(version)

class StoreValueC(version: Int) : StoreResult(version)

interface VersionCounter {
    /** The current version. */
    fun currentVersion(): Int

    fun incrementAndGetVersion(): Int
}

interface Gateway {
    suspend fun fetchWithFlag(force: Boolean): StoreResult

    fun versionCounter(): VersionCounter

    suspend fun load(): Any?
}

interface VersionedStore {
    val cache: StoreCache

    fun versionCounter(): VersionCounter
}

/** Keeps the newest state: an update replaces it only with a higher version. */
class StoreCache {
    val current = AtomicReference<StoreResult?>(null)

    fun tryUpdate(newState: StoreResult): StoreResult =
        current.updateAndGet { cached -> if (cached == null || newState.version > cached.version) newState else cached }!!
}

abstract class WriteScope(val context: CoroutineContext) {
    val closed = AtomicBoolean(false)

    abstract suspend fun writeData(value: Any?)
}

class IntHolder {
    @JvmField
    var value = 0
}

/*
 * Tests fetchStoreResult and loadStoreResult against an in-memory Gateway, and
 * FlowCollectorWrapper's unwrapping of results. Store's fetch returns its current fetched value or
 * throws IOException when that is null. Its version counter always answers 7 for the current
 * version and 8 for an increment. 8 appears in no expectation, so these paths read the current
 * version and never increment it.
 */
package unnamed

import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class StoreFlagsTest {
    private val failure = IOException("read failed")

    private class Store(var fetched: StoreResult?, val loaded: Any?) : Gateway {
        override suspend fun fetchWithFlag(force: Boolean) = fetched ?: throw IOException("read failed")
        override fun versionCounter() = object : VersionCounter {
            override fun currentVersion() = 7
            override fun incrementAndGetVersion() = 8
        }
        override suspend fun load() = loaded
    }

    @Test
    fun fetchAndLoadGiveResultsAtTheRightVersion() = runBlocking {
        val success = SuccessResult(1, 3, "x")
        val store = Store(success, null)
        assertEquals(Pair(success, true), fetchStoreResult(store, 2, true))

        store.fetched = null
        // When a forced fetch fails, the failure carries the counter's current version 7;
        // unforced, it keeps the version 2 passed in.
        val forced = fetchStoreResult(store, 2, true)
        assertEquals("read failed", (forced.first as FailureResult).exception.message)
        assertEquals(7, forced.first.version)
        assertEquals(2, fetchStoreResult(store, 2, false).first.version)

        // Loading null gives hash 0 and the given version. Loading "data" with true gives its
        // hashCode and version 7.
        val empty = loadStoreResult(store, 2, false)
        assertEquals(listOf(0, 2, null), listOf(empty.valueHash, empty.version, empty.value))
        val loaded = loadStoreResult(Store(null, "data"), 2, true)
        assertEquals(listOf("data".hashCode(), 7, "data"), listOf(loaded.valueHash, loaded.version, loaded.value))
    }

    @Test
    fun wrapperUnwrapsResultsAndDropsNulls() = runBlocking {
        val out = mutableListOf<Any?>()
        // Mode 0 emits a success's value and rethrows a failure's own exception. Any other result
        // type throws IllegalStateException.
        val unwrap = FlowCollectorWrapper(FlowCollector { out += it }, 0)
        unwrap.emit(SuccessResult(0, 1, "data"))
        assertSame(failure, assertThrows(IOException::class.java) { runBlocking { unwrap.emit(FailureResult(failure, 1)) } })
        assertThrows(IllegalStateException::class.java) { runBlocking { unwrap.emit(StoreValueA(1)) } }

        // Mode 1 drops nulls, so only "b" joins out after "data".
        val nonNull = FlowCollectorWrapper(FlowCollector { out += it }, 1)
        nonNull.emit(null)
        nonNull.emit("b")
        assertEquals(listOf("data", "b"), out)
    }
}

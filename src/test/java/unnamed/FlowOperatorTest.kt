/*
 * Exercises three FlowOperator constructors. One drops values while a predicate holds. One passes
 * a set number of values downstream and then aborts the flow with an AbortFlowException carrying
 * its owner. One emits into a downstream collector under a stored coroutine context instead of the
 * caller's.
 */
package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class FlowOperatorTest {
    @Test
    fun dropsWhileTakesOneAndEmitsInTheStoredContext() = runBlocking {
        val dropped = mutableListOf<Any?>()
        val predicate: suspend (Any?) -> Boolean = { (it as Int) < 3 }
        // The flag flips once 3 fails the predicate, so the later 1 passes even though it is below
        // 3.
        flowOf(1, 2, 3, 1, 5).collect(FlowOperator(Ref.BooleanRef(), FlowCollector { dropped += it }, predicate, 0))
        assertEquals(listOf(3, 1, 5), dropped)

        val taken = mutableListOf<Any?>()
        val owner = Any()
        // The exception escapes collect after the first value, so only "a" reaches the collector.
        val abort = assertThrows(AbortFlowException::class.java) {
            runBlocking { flowOf("a", "b").collect(FlowOperator(Ref.IntRef(), FlowCollector { taken += it }, owner, 1)) }
        }
        assertSame(owner, abort.owner)
        assertEquals(listOf("a"), taken)

        val local = ThreadLocal<String>()
        val seen = mutableListOf<String>()
        val downstream = FlowCollector<Any?> {
            // The yield before recording 2 checks that the stored context also holds across a
            // suspension inside the downstream.
            if (it == 2) yield()
            seen += "$it ${currentCoroutineContext()[CoroutineName]?.name} ${local.get()}"
        }
        val operator = FlowOperator(downstream, currentCoroutineContext() + CoroutineName("collector") + local.asContextElement("set"))
        withContext(CoroutineName("producer")) {
            operator.emit(1)
            // The thread-local holds "set" only while the downstream runs, and it is restored for
            // the producer afterwards.
            assertNull(local.get())
            operator.emit(2)
        }
        assertEquals(listOf("1 collector set", "2 collector set"), seen)
    }
}

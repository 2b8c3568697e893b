/*
 * Checks how BufferAllocator trims its pool of free buffers when the target size is lowered or
 * trim is called. The test writes the pool fields directly, then reads availableCount and
 * availableBuffers to see which free buffers survive and that freed slots are nulled.
 */
package unnamed

import com.google.android.exoplayer2.upstream.Allocation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BufferAllocatorTest {
    @Test
    fun trimKeepsOnlyTheFreeBuffersTheTargetStillNeeds() {
        val allocator = BufferAllocator()
        // Each Allocation wraps a one-byte array, because only object identity is checked below,
        // with assertSame.
        val buffers = Array(10) { Allocation(ByteArray(1), 0) }
        buffers.copyInto(allocator.availableBuffers)
        allocator.availableCount = 10
        allocator.allocatedSize = 1
        // A high starting target makes the next setTargetSize call a lowering, and lowering is
        // what starts the trim.
        allocator.targetSize = 1_000_000

        // 200000 bytes need 4 buffers of 64 KiB; 1 is allocated, so 3 free ones stay.
        allocator.setTargetSize(200_000)
        assertEquals(3, allocator.availableCount)
        // The survivors keep the lowest slots, and every slot behind them is cleared to null.
        for (i in 0 until 3) assertSame(buffers[i], allocator.availableBuffers[i])
        for (i in 3 until 10) assertNull(allocator.availableBuffers[i])

        // Raising the target does not trim, even when more buffers are allocated than it needs.
        allocator.allocatedSize = 10
        allocator.setTargetSize(300_000)
        assertEquals(3, allocator.availableCount)

        // More allocated than the target needs: every free buffer goes.
        allocator.trim()
        assertEquals(0, allocator.availableCount)
        assertNull(allocator.availableBuffers[0])
    }
}

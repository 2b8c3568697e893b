/*
 * Keeps a pool of 65536-byte allocations and shrinks it when the target size is lowered.
 * setTargetSize stores the new target and calls trim only when the value went down. trim works out
 * how many allocations the target still needs beyond those already handed out, and clears pooled
 * slots above that count. Both methods lock on the instance.
 */
package unnamed;

import com.google.android.exoplayer2.upstream.Allocation;
import com.google.android.exoplayer2.util.Util;
import java.util.Arrays;

public final class BufferAllocator {
    public int targetSize;
    public int allocatedSize;
    public final boolean recycleEnabled = true;
    public final int allocationSize = 65536;
    public int availableCount;
    public Allocation[] availableBuffers;

    public BufferAllocator() {
        // The pool starts with room for 100 allocations.
        this.availableBuffers = new Allocation[100];
    }

    public final void setTargetSize(int targetSize) {
        synchronized (this) {
            boolean lowered = targetSize < this.targetSize;
            this.targetSize = targetSize;
            if (lowered) {
                trim();
            }
        }
    }

    public final void trim() {
        synchronized (this) {
            // For example, a target of 200000 divides up to 4 allocations; with 1 allocated, 3 may
            // stay pooled, so an availableCount of 5 drops slots 3 and 4.
            int max = Math.max(0, Util.ceilDivide(this.targetSize, this.allocationSize) - this.allocatedSize);
            int available = this.availableCount;
            if (max < available) {
                Arrays.fill(this.availableBuffers, max, available, null);
                this.availableCount = max;
            }
        }
    }
}

/*
 * Formats durations and drops leftover milliseconds, so 3723500 ms gives 1:02:03 and 59999 ms
 * gives 0:59.
 */
package unnamed

import java.util.Locale

object TimeUtils {
    /** Milliseconds as m:ss, or h:mm:ss from one hour. */
    fun formatDuration(durationMs: Long): String {
        val total = durationMs / 1000
        val h = total / 3600
        val m = total % 3600 / 60
        val s = total % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s) else String.format(Locale.US, "%d:%02d", m, s)
    }
}

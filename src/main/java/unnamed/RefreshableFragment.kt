/*
 * Implementers keep their running load in loadJob and, as a LifecycleOwner, can tie that load to
 * their lifecycle.
 */
package unnamed

import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Job

/** A screen that reloads its content in a coroutine, one load at a time. */
interface RefreshableFragment : LifecycleOwner {
    var loadJob: Job?

    suspend fun load()
}

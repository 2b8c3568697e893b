/*
 * A suspend block run in a coroutine that calls advanceQueue on the app container's download
 * queue.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

class QueueAdvanceTask(val kind: Int, val continuation: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        AppContainer.getInstance().downloadQueue().advanceQueue()
    }
}

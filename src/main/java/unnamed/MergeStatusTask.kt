/*
 * A coroutine step run after a merge completes: it cleans up the download task, then finalizes it
 * with the merged file.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import java.io.File
import kotlin.coroutines.Continuation

class MergeStatusTask(
    val task: DownloadTask,
    val status: MergeStatus,
    val continuation: Continuation<*>?,
    val kind: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        task.cleanup()
        // The path!! throws unless status came from a COMPLETED merge.
        FinalizeTask(task, null, File(status.path!!)).invoke(scope)
    }
}

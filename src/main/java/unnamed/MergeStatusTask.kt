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
        val merged = File(status.path!!)
        task.cleanup()
        task.request.knownTotal = merged.length()
        FinalizeTask(task, null, merged).invoke(scope)
    }
}

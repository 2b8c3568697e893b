/*
 * Moves a finished download from the given source, or else the first part's file, to a unique name
 * in the downloads folder, records path, name and size, and marks the task COMPLETED. Any failure,
 * including an empty parts list, marks it FAILED, unregisters it and reports the message. Either
 * way QueueAdvanceTask runs afterwards.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import java.io.File
import kotlin.coroutines.Continuation

class FinalizeTask(
    val task: DownloadTask,
    val continuation: Continuation<*>?,
    val source: File? = null
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val request = task.request
        val manager = task.manager
        try {
            val src = source ?: task.parts.first().file
            val dest = FileNames.unique(FileNames.downloadsDir(AppContainer.application()), FileNames.forItem(request, src))
            // renameTo fails across filesystems, so the file is copied and then the source
            // deleted.
            if (!src.renameTo(dest)) {
                src.copyTo(dest, true)
                src.delete()
            }
            request.path = dest.absolutePath
            request.name = dest.name
            if (request.size <= 0L) request.size = dest.length()
            task.setState(DownloadState.COMPLETED)
        } catch (t: Throwable) {
            DebugLog.log("finalize failed: $t")
            task.currentState = DownloadState.FAILED
            task.unregisterDownload()
            manager.notifyStatus(request, DownloadState.FAILED, t.message ?: "error_finalize_failed")
        }
        QueueAdvanceTask(2, null).invoke(scope)
    }
}

/*
 * Runs one HLS download as a coroutine body. It shows a download notification, fetches on the IO
 * dispatcher, then either finalizes the file and deletes its HLS cache folder, or marks the task
 * failed and advances the queue.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation

class HlsDownloadTask(val task: DownloadTask, val continuation: Continuation<*>?, val kind: Int) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val app = AppContainer.application()
        val request = task.request
        NotificationBuilder.beginDownload(app, request.id, request.title.ifEmpty { null })
        val result = try {
            withContext(Dispatchers.IO) { DownloadTask.startHlsDownload(task, app) }
        } finally {
            // Runs even when the download throws, so the notification never outlives the attempt.
            NotificationBuilder.endDownload(app, request.id)
        }
        // A task whose state left RUNNING during the download is left as it is, and no result is
        // applied.
        if (task.currentState != DownloadState.RUNNING) return
        val file = result?.file
        // A missing or empty file counts as failure even when the result reports success.
        if (result != null && result.success && file != null && file.length() > 0L) {
            FinalizeTask(task, null, file).invoke(scope)
            HlsCache.delete(app, request.id)
        } else {
            task.currentState = DownloadState.FAILED
            task.manager.notifyStatus(request, DownloadState.FAILED, result?.error ?: "error_hls_failed")
            QueueAdvanceTask(2, null).invoke(scope)
        }
    }
}

/*
 * Merges a download's primary and secondary files into a new mp4 next to the primary file. The
 * merge runs on the IO dispatcher while holding MergeQueue.mutex, so only one merge runs at a
 * time. While it runs, it registers itself in MergeQueue.current and MergeQueue.session. Through
 * callback it reports RUNNING, then either COMPLETED with the output path or FAILED with the
 * error. If callback is cleared before the merge ends, the output is deleted and nothing is
 * reported.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.coroutines.Continuation

class MergeTask(val task: DownloadTask, val continuation: Continuation<*>?, val kind: Int) :
    suspend (CoroutineScope) -> Unit {
    @Volatile
    var callback: ((MergeStatus) -> Unit)? = null

    @Volatile
    var executionId = -1L

    override suspend fun invoke(scope: CoroutineScope) {
        MergeQueue.mutex.withLock {
            // Skips tasks that left the MERGING state while waiting for the lock.
            if (task.currentState != DownloadState.MERGING) return
            MergeQueue.current = task
            MergeQueue.session = this
            callback = { task.onMergeStatus(it) }
            callback?.invoke(MergeStatus(MergeState.RUNNING, null, null))
            val video = File(task.primaryPath)
            val output = FileNames.unique(video.parentFile!!, "merged_" + video.name.substringBeforeLast('.') + ".mp4")
            var error: String? = null
            val ok = withContext(Dispatchers.IO) {
                executionId = 0L
                try {
                    DebugLog.ffmpegModule!!.merge(task.primaryPath, task.secondaryPath, output.absolutePath)
                } catch (t: Throwable) {
                    error = t.toString()
                    false
                } finally {
                    executionId = -1L
                }
            }
            val cb = callback
            // Clears the shared slots only if they still point at this merge.
            if (MergeQueue.current == task) MergeQueue.current = null
            if (MergeQueue.session == this) MergeQueue.session = null
            if (cb == null) {
                output.delete()
                return
            }
            // An empty output file counts as a failure even when merge returned true.
            if (ok && output.length() > 0L) {
                cb(MergeStatus(MergeState.COMPLETED, output.absolutePath, null))
            } else {
                output.delete()
                cb(MergeStatus(MergeState.FAILED, null, error))
            }
        }
    }
}

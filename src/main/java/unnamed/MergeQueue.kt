/*
 * Merge state shared across tasks: the running task and its MergeTask, a waiting list, and the
 * lock that runs merges one at a time.
 */
package unnamed

import kotlinx.coroutines.sync.Mutex

object MergeQueue {
    @Volatile
    var current: DownloadTask? = null

    @Volatile
    var session: MergeTask? = null

    val pending = ArrayList<DownloadTask?>()
    val mutex = Mutex()
}

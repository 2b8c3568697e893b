package unnamed

import kotlinx.coroutines.sync.Mutex
import java.util.Collections

object MergeQueue {
    @Volatile
    var current: DownloadTask? = null

    @Volatile
    var session: MergeTask? = null

    val pending: MutableList<DownloadTask?> = Collections.synchronizedList(ArrayList())
    val mutex = Mutex()
}

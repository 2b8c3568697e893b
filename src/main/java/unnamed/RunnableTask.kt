/*
 * Finds an item's byte size and passes it to callback. A known size, or an HLS stream, reuses
 * item.size; otherwise a HEAD request reads Content-Length.
 */
package unnamed

import java.net.HttpURLConnection
import java.net.URL

/** kind 12: looks up an item's size (its known size, else the Content-Length of a HEAD request). */
class RunnableTask(val callback: (Any?) -> Unit, val queue: DownloadQueue, val item: DownloadItem, val kind: Int) : Runnable {
    override fun run() {
        // Any failure, including a malformed URL or a network error, reports -1.
        val size = if (item.size > 0 || item.isHlsStream()) item.size else try {
            val connection = URL(item.url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "HEAD"
                // contentLengthLong is -1 when the server sends no length.
                connection.contentLengthLong
            } finally {
                connection.disconnect()
            }
        } catch (e: Throwable) {
            -1L
        }
        callback(size)
    }
}

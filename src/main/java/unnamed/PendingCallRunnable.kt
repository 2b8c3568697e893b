/*
 * One Runnable that does one of three deferred jobs, chosen by kind, casting a, b and c to
 * whatever that job needs. Any other kind does nothing.
 */
package unnamed

import android.media.MediaMetadataRetriever
import android.widget.TextView

/**
 * kind 29: hands Home's captured input (b) to urlData; kind 22: shows item b's duration in text view a;
 * kind 23: reads item b's duration from its file and passes it to callback c.
 */
class PendingCallRunnable(val kind: Int, val a: Any?, val b: Any?, val c: Any? = null) : Runnable {

    /**
     * Matches the argument order kind 23 expects: a is the queue, b the item and c the callback.
     */
    constructor(queue: DownloadQueue, item: DownloadItem, callback: AdCallback, kind: Int) : this(kind, queue, item, callback)

    override fun run() {
        when (kind) {
            29 -> (a as HomeFragment).urlData.value = b as String
            22 -> (a as TextView).text = TimeUtils.formatDuration((b as DownloadItem).duration)
            23 -> {
                val item = b as DownloadItem
                // Any failure, such as a missing file or unreadable metadata, gives 0 instead of
                // an exception.
                val duration = try {
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(item.path)
                        // The duration is stored as milliseconds in text form; a missing or
                        // non-numeric value becomes 0.
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                    } finally {
                        // release runs even when reading fails, so the native retriever is always
                        // freed.
                        retriever.release()
                    }
                } catch (e: Throwable) {
                    0L
                }
                (c as AdCallback).invoke(duration)
            }
        }
    }
}

/*
 * Contract for a stream downloader: downloadStream reports progress through onPercent and returns
 * a result or null, merge joins video and audio and returns success.
 */
package unnamed

import android.content.Context
import android.net.Uri

interface FfmpegModule {
    fun downloadStream(
        context: Context,
        fileName: String,
        uri: Uri,
        headers: String,
        total: Long,
        isServer1: Boolean?,
        audioUrl: String?,
        id: String,
        onPercent: (Any?) -> Unit
    ): StreamDownloadResult?

    fun merge(videoPath: String, audioPath: String, outputPath: String): Boolean

    fun cancel()
}

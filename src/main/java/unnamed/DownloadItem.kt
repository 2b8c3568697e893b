/*
 * Room row of the downloads table, keyed by id, holding one download's metadata and its state as a
 * DownloadState ordinal, so reordering that enum changes what stored rows mean.
 */
package unnamed

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "downloads")
data class DownloadItem(
    @PrimaryKey var id: String,
    var uploader: String = "",
    var uploaderId: String? = null,
    var title: String = "",
    var site: String = "",
    var url: String = "",
    var webpageUrl: String = "",
    var mimeType: String = "",
    var quality: String = "",
    var resolution: String = "",
    var thumbLink: String = "",
    var duration: Long = 0L,
    var size: Long = 0L,
    var approxFileSize: Long = 0L,
    var postId: String = "",
    var fileName: String = "",
    var altFileName: String = "",
    var name: String = "",
    var path: String = "",
    var codec: String = "",
    var knownTotal: Long = 0L,
    var stateOrdinal: Int = 0,
    var error: String? = null,
    var createdAt: Long = System.currentTimeMillis()
) {
    /**
     * Case-insensitive, so "playlist.M3U8" and "application/x-mpegURL" both count.
     */
    fun isHlsStream(): Boolean =
        url.contains(".m3u8", true) || mimeType.contains("mpegurl", true)

    fun isDownloaded(): Boolean = stateOrdinal == DownloadState.COMPLETED.ordinal

    /**
     * Example: mimeType "audio/mp4" with an empty fileName has no video but has audio; both checks
     * can be true when fileName and altFileName are set.
     */
    fun hasVideo(): Boolean = fileName.isNotEmpty() || !mimeType.startsWith("audio", true)

    fun hasAudio(): Boolean = altFileName.isNotEmpty() || mimeType.startsWith("audio", true)
}

/*
 * Locates, deletes and measures a per-id HLS download folder under "hls" in the external cache, or
 * in the internal cache when external storage is unavailable.
 */
package unnamed

import android.content.Context
import java.io.File

object HlsCache {
    @JvmStatic
    fun dir(context: Context, id: String): File =
        File(File(context.externalCacheDir ?: context.cacheDir, "hls"), FileNames.safe(id))

    @JvmStatic
    fun delete(context: Context, id: String) {
        dir(context, id).deleteRecursively()
    }

    @JvmStatic
    fun downloadedBytes(context: Context, id: String): Long =
        dir(context, id).walk().filter { it.isFile }.sumOf { it.length() }
}

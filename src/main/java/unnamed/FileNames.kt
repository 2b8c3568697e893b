/*
 * Builds download file names and locations from URLs and items, keeping only a small set of
 * filename characters.
 */
package unnamed

import android.content.Context
import android.os.Environment
import java.io.File

object FileNames {
    @JvmStatic
    fun safe(s: String): String = s.replace(Regex("[^A-Za-z0-9._() -]"), "_").trim().take(120)

    @JvmStatic
    fun fromUrl(url: String): String =
        safe(url.substringBefore('?').substringBefore('#').trimEnd('/').substringAfterLast('/')).ifEmpty { "file" }

    @JvmStatic
    fun downloadsDir(context: Context): File {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(context.filesDir, "downloads")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    @JvmStatic
    fun forItem(item: DownloadItem, source: File): String {
        // A source with no extension gets m4a for audio mime types, else mp4.
        val ext = source.name.substringAfterLast('.', "").ifEmpty {
            if (item.mimeType.startsWith("audio", true)) "m4a" else "mp4"
        }
        val base = safe(item.title).ifEmpty { safe(item.id) }.take(80)
        return "$base.$ext"
    }

    @JvmStatic
    fun unique(dir: File, name: String): File {
        val base = name.substringBeforeLast('.')
        val ext = if (name.contains('.')) "." + name.substringAfterLast('.') else ""
        var file = File(dir, name)
        var i = 0
        // E.g. with a.mp4 taken, a(1).mp4 then a(2).mp4 are tried; a name without a dot gets no
        // extension.
        while (file.exists()) {
            i++
            file = File(dir, "$base($i)$ext")
        }
        return file
    }
}

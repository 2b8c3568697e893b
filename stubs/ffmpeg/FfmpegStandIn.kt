// Stand-in for the native FFmpeg module (HLS download, cancel, audio+video merge): runs Debian's ffmpeg executable.
package ffmpeg

import android.content.Context
import android.net.Uri
import unnamed.FfmpegModule
import unnamed.HlsCache
import unnamed.StreamDownloadResult
import java.io.File
import java.util.Collections

class FfmpegStandIn : FfmpegModule {
    private val running: MutableSet<Process> = Collections.synchronizedSet(HashSet())

    override fun downloadStream(
        context: Context,
        fileName: String,
        uri: Uri,
        headers: String,
        total: Long,
        isServer1: Boolean?,
        audioUrl: String?,
        id: String,
        onPercent: (Any?) -> Unit
    ): StreamDownloadResult? {
        val dir = HlsCache.dir(context, id)
        dir.mkdirs()
        val out = File(dir, "stream.mp4")
        out.delete()
        val cmd = arrayListOf("ffmpeg", "-hide_banner", "-nostdin", "-y", "-progress", "pipe:1")
        for (input in listOfNotNull(uri.toString(), audioUrl)) {
            if (input.startsWith("http") && headers.isNotBlank()) cmd += listOf("-headers", headers)
            cmd += listOf("-i", input)
        }
        if (audioUrl != null) cmd += listOf("-map", "0:v:0?", "-map", "1:a:0")
        cmd += listOf("-c", "copy", out.absolutePath)
        var durationUs = 0L
        val result = run(cmd, { line ->
            val d = Regex("Duration: (\\d+):(\\d+):(\\d+)\\.(\\d+)").find(line)?.groupValues
            if (d != null && durationUs == 0L) {
                durationUs = ((d[1].toLong() * 60 + d[2].toLong()) * 60 + d[3].toLong()) * 1_000_000L
            }
        }) { key, value ->
            val percent = when {
                key == "out_time_us" && durationUs > 0L -> value.toLongOrNull()?.let { it * 100 / durationUs }
                key == "total_size" && durationUs == 0L && total > 0L -> value.toLongOrNull()?.let { it * 100 / total }
                else -> null
            }
            if (percent != null) onPercent(percent.toInt().coerceIn(1, 99))
        }
        val ok = result.first == 0 && out.length() > 0L
        return StreamDownloadResult(ok, if (ok) out else null, if (ok) null else result.second)
    }

    override fun merge(videoPath: String, audioPath: String, outputPath: String): Boolean {
        val cmd = listOf("ffmpeg", "-hide_banner", "-nostdin", "-y", "-i", videoPath, "-i", audioPath, "-map", "0:v:0", "-map", "1:a:0", "-c", "copy", outputPath)
        return run(cmd, {}) { _, _ -> }.first == 0
    }

    override fun cancel() {
        synchronized(running) { running.toList() }.forEach { it.destroy() }
    }

    private fun run(cmd: List<String>, onLog: (String) -> Unit, onProgress: (String, String) -> Unit): Pair<Int, String> {
        val process = ProcessBuilder(cmd).start()
        running += process
        val log = StringBuilder()
        val err = Thread {
            process.errorStream.bufferedReader().forEachLine {
                onLog(it)
                synchronized(log) { log.append(it).append('\n') }
            }
        }
        err.start()
        try {
            process.inputStream.bufferedReader().forEachLine {
                val i = it.indexOf('=')
                if (i > 0) onProgress(it.substring(0, i), it.substring(i + 1))
            }
            val code = process.waitFor()
            err.join()
            return code to synchronized(log) { log.takeLast(500).toString() }
        } finally {
            running -= process
        }
    }
}

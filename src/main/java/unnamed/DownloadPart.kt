/*
 * Downloads one HTTP resource into a local file, resuming from whatever bytes the file already
 * holds, on a shared cached thread pool with one shared OkHttp client. Worker.start cancels any
 * running call and schedules run under a new generation number. Every later step compares its
 * captured generation with the current one and quietly drops out once stop or another start has
 * bumped it. status, error and the byte counts are volatile fields written by the worker thread
 * and read elsewhere. listener hears onPartStatus on state changes, and onPartProgress at most
 * every 300 ms and again on completion.
 */
package unnamed

import android.net.Uri
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class DownloadPart(
    val name: String,
    val uri: Uri,
    val keepPartial: Boolean,
    val listener: ConsentSettings,
    val headers: Map<String, Any>
) {
    /**
     * A file: URI is read in place and named by name; any other URI is fetched from its full
     * string.
     */
    val source: String = if (uri.scheme == "file") name else uri.toString()
    /**
     * Remote parts land in the temp dir under the hex hash of source plus a name taken from the
     * URL, so the same source maps back to the same file on a later run and can be resumed.
     */
    val file: File =
        if (uri.scheme == "file") File(uri.path!!)
        else File(tempDir(), Integer.toHexString(source.hashCode()) + "_" + FileNames.fromUrl(source))
    val worker = Worker()

    @Volatile
    var status = PartState.QUEUED

    @Volatile
    var error: String? = null

    @Volatile
    var downloadedBytes = 0L

    @Volatile
    var totalBytes = 0L

    fun downloaded(): Long = downloadedBytes

    fun total(): Long = totalBytes

    /**
     * Stops first so the running pass cannot overwrite status; COMPLETED and FAILED are left as
     * they are.
     */
    fun pause() {
        worker.stop()
        if (status == PartState.RUNNING || status == PartState.QUEUED) status = PartState.PAUSED
    }

    fun resume() {
        if (status != PartState.COMPLETED) worker.start()
    }

    class Info(val invalid: Boolean)

    inner class Worker {
        @Volatile
        var call: Call? = null

        @Volatile
        var generation = 0

        var info: Info? = null

        fun info(): Info? = info

        fun enqueue(uri: Uri) {
            if (!keepPartial) file.delete()
            start()
        }

        @Synchronized
        fun start() {
            stop()
            // Each start takes a fresh generation, so a run still unwinding from an earlier start
            // ends without touching status.
            val gen = ++generation
            status = PartState.QUEUED
            error = null
            executor.execute { run(gen) }
        }

        @Synchronized
        fun stop() {
            // Bumping generation is what tells an in-flight run to stop; cancel only breaks its
            // blocking I/O.
            generation++
            call?.cancel()
            call = null
        }

        private fun run(gen: Int) {
            if (gen != generation) return
            try {
                file.parentFile?.mkdirs()
                // Bytes already on disk become the Range start, e.g. 1000 bytes on disk send
                // bytes=1000-.
                var existing = if (file.exists()) file.length() else 0L
                val builder = Request.Builder().url(source)
                for ((k, v) in headers) {
                    // Headers named cookies, in any letter case, are not sent.
                    if (!k.equals("cookies", true)) builder.header(k, v.toString())
                }
                if (existing > 0L) builder.header("Range", "bytes=$existing-")
                val newCall = client.newCall(builder.build())
                // The generation is rechecked under the same lock stop uses, so a stop between
                // building and storing the call either ends this run here or finds the stored call
                // and cancels it.
                synchronized(this) {
                    if (gen != generation) return
                    call = newCall
                }
                newCall.execute().use { response ->
                    if (response.code == 416 && existing > 0L) {
                        totalBytes = existing
                        downloadedBytes = existing
                        finished(gen)
                        return
                    }
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    val body = response.body ?: throw IOException("empty body")
                    // Only a 206 continues the file; a 200 means the server ignored Range, so the
                    // file is rewritten from byte 0. E.g. 1000 on disk plus a 206 with 500 bytes
                    // gives total 1500; a 200 with 1500 bytes gives total 1500 from zero.
                    val append = response.code == 206 && existing > 0L
                    if (!append) existing = 0L
                    val length = body.contentLength()
                    // An unknown length (-1) leaves total at 0 until the body ends.
                    totalBytes = if (length >= 0L) existing + length else 0L
                    downloadedBytes = existing
                    info = Info(false)
                    status = PartState.RUNNING
                    listener.onPartStatus(this@DownloadPart)
                    var lastReport = 0L
                    FileOutputStream(file, append).use { out ->
                        val input = body.byteStream()
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            // Checked after each read so a stopped run neither writes more nor
                            // reports.
                            if (gen != generation) return
                            out.write(buffer, 0, n)
                            downloadedBytes += n
                            val now = System.currentTimeMillis()
                            // lastReport starts at 0, so the first chunk is reported at once.
                            if (now - lastReport >= 300L) {
                                lastReport = now
                                listener.onPartProgress(this@DownloadPart)
                            }
                        }
                    }
                    if (totalBytes <= 0L) totalBytes = downloadedBytes
                    // A short body fails the part; the bytes written stay on disk for the next
                    // Range request.
                    if (downloadedBytes < totalBytes) throw IOException("incomplete body")
                    finished(gen)
                }
            } catch (t: Throwable) {
                // Errors from a cancelled or superseded run, such as the IOException that cancel
                // causes, are not reported.
                if (gen != generation) return
                error = t.message ?: t.toString()
                status = PartState.FAILED
                DebugLog.log("download part failed: $source $t")
                listener.onPartStatus(this@DownloadPart)
            }
        }

        /**
         * Guarded so a superseded run cannot mark the part complete.
         */
        private fun finished(gen: Int) {
            if (gen != generation) return
            if (info == null) info = Info(false)
            status = PartState.COMPLETED
            listener.onPartProgress(this@DownloadPart)
            listener.onPartStatus(this@DownloadPart)
        }
    }

    companion object {
        val executor: ExecutorService = Executors.newCachedThreadPool()
        val client: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()

        fun tempDir(): File {
            val app = AppContainer.application()
            return File(app.externalCacheDir ?: app.cacheDir, "downloads")
        }
    }
}

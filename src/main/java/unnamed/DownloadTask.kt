/*
 * Tracks one download request from setup to completion along one of two paths. HLS streams run
 * through the ffmpeg module launched from startHls. Direct downloads become one or two
 * DownloadPart workers sharing a single listener. When a request has both video and audio, the
 * constructor reserves two uniquely named files in a cache merge directory, and finish later hands
 * them to a merge task; otherwise one part writes under the request's own name. State changes go
 * through setState, and progress and byte totals are computed on demand from the parts or from the
 * HLS progress counter.
 */
package unnamed

import android.net.Uri
import android.util.Log
import com.video.downloader.VideoDownloaderApplication
import com.video.downloader.service.DownloadForegroundService
import java.io.File
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.Job

class DownloadTask(
    val manager: DownloadQueue,
    val request: DownloadItem,
    val keepPartial: Boolean
) {
    /**
     * The same listener instance is handed to every DownloadPart created in init.
     */
    val listener = ConsentSettings(this, 19)
    /**
     * Starts as QUEUED; init switches it to COMPLETED when the request is already downloaded, in
     * which case no parts are created.
     */
    var currentState = DownloadState.QUEUED
    val parts = ArrayList<DownloadPart>()
    /**
     * Fixed at construction; HLS tasks never get parts, so every parts-based method below treats
     * them separately.
     */
    val isHls = request.isHlsStream()

    /**
     * Only read as a percentage for HLS: startHls seeds it and computeProgress clamps it to 0..99.
     */
    @Volatile
    var progress = 0

    @Volatile
    var attempts = 0

    /**
     * pendingJob is cancelled by cancelAndReset, while downloadJob holds the HLS coroutine that
     * pause and startHls cancel.
     */
    var pendingJob: Job? = null
    var downloadJob: Job? = null
    /**
     * Guards registerDownload and unregisterDownload so beginDownload and endDownload are each
     * called once per registration.
     */
    var started = false

    /**
     * Both paths are set only in the two-stream case and are what cleanup deletes; otherwise they
     * stay empty.
     */
    var primaryPath = ""
    var secondaryPath = ""

    init {
        if (request.isDownloaded()) {
            currentState = DownloadState.COMPLETED
        } else {
            if (!isHls) {
                val map = NotificationBuilder.buildRequestHeaders(request)
                // A single part is used when either stream is missing: audio-only saves under
                // altFileName, and everything else uses fileName.
                if (!request.hasVideo() || !request.hasAudio()) {
                    val name = if (request.hasAudio()) request.altFileName else request.fileName
                    parts.add(
                        DownloadPart(
                            name,
                            Uri.parse(request.url),
                            keepPartial,
                            listener,
                            map
                        )
                    )
                } else {
                    // Separate video and audio streams are downloaded into the cache and merged later.
                    val primaryName = FileNames.fromUrl(request.fileName)

                    val appContext = AppContainer.application()
                    // Splits at the last dot, so "clip.mp4" gives "clip" and ".mp4", and a name
                    // with no dot keeps an empty extension.
                    val idx1 = primaryName.lastIndexOf(".")
                    var name = primaryName
                    var extension = ""
                    if (idx1 >= 0) {
                        name = primaryName.substring(0, idx1)
                        extension = primaryName.substring(idx1)
                    }
                    // The external cache is preferred, with the internal cache as the fallback
                    // when it is unavailable.
                    val baseDir: File = appContext.externalCacheDir ?: appContext.cacheDir
                    val mergeDir = File(baseDir, "merge")
                    if (!mergeDir.exists()) mergeDir.mkdirs()
                    var outFile = File(mergeDir, primaryName)

                    var fileIdx = 0
                    // Appends a counter until the name is free, e.g. clip.mp4 taken gives
                    // clip(1).mp4, then clip(2).mp4.
                    while (outFile.exists()) {
                        fileIdx++
                        outFile = File(mergeDir, "$name($fileIdx)$extension")
                    }
                    // Creating the empty file reserves the name, so if the audio name resolves to
                    // the same file, its loop below picks the "(1)" variant.
                    outFile.createNewFile()
                    primaryPath = outFile.absolutePath
                    parts.add(
                        DownloadPart(
                            request.fileName,
                            Uri.fromFile(outFile),
                            keepPartial,
                            listener,
                            map
                        )
                    )

                    // The same unique-name reservation is repeated for the second stream, stored
                    // as secondaryPath.
                    val secondaryName = FileNames.fromUrl(request.altFileName)

                    val appContext2 = AppContainer.application()
                    val idx2 = secondaryName.lastIndexOf(".")
                    var name2 = secondaryName
                    var extension2 = ""
                    if (idx2 >= 0) {
                        name2 = secondaryName.substring(0, idx2)
                        extension2 = secondaryName.substring(idx2)
                    }
                    val baseDir2: File = appContext2.externalCacheDir ?: appContext2.cacheDir
                    val mergeDir2 = File(baseDir2, "merge")
                    if (!mergeDir2.exists()) mergeDir2.mkdirs()
                    var outFile2 = File(mergeDir2, secondaryName)

                    var fileIdx2 = 0
                    while (outFile2.exists()) {
                        fileIdx2++
                        outFile2 = File(mergeDir2, "$name2($fileIdx2)$extension2")
                    }
                    outFile2.createNewFile()
                    secondaryPath = outFile2.absolutePath
                    parts.add(
                        DownloadPart(
                            request.altFileName,
                            Uri.fromFile(outFile2),
                            keepPartial,
                            listener,
                            map
                        )
                    )
                }
            }
        }
    }

    companion object {
        /**
         * nextInt's upper bound is exclusive, hence maxLen + 1, so randomString(8, 16) yields 8 to
         * 16 letters drawn from the fixed consonant set.
         */
        fun randomString(minLen: Int, maxLen: Int): String {
            val length = Random.nextInt(minLen, maxLen + 1)
            val sb = StringBuilder(length)
            val letters = "bcdfghjklmnpqrstvwxz"
            for (i in 0 until length) {
                sb.append(letters[Random.nextInt(letters.length)])
            }
            return sb.toString()
        }

        /**
         * Builds a CRLF header block from the request headers and passes it to the ffmpeg module;
         * any throwable, including a missing module, is logged and turned into a null result.
         */
        fun startHlsDownload(
            task: DownloadTask,
            application: VideoDownloaderApplication
        ): StreamDownloadResult? {
            val request = task.request
            val headers = NotificationBuilder.buildRequestHeaders(request)
            val site = request.site

            val headerList = ArrayList<String>()
            for ((k, v) in headers) {
                var finalKey = k
                // Entries keyed "cookies" (any case) are dropped; other keys get their first
                // character upper-cased with Locale.ROOT, e.g. "referer: x" becomes "Referer: x".
                if (!finalKey.equals("cookies", true)) {
                    if (finalKey.isNotEmpty()) {
                        val upper = finalKey[0].toString().uppercase(Locale.ROOT)
                        finalKey = upper + finalKey.substring(1)
                    }
                    headerList.add("$finalKey: $v")
                }
            }

            // Dailymotion requests get a few random filler headers.
            if (site == "dailymotion") {
                // The upper bound is exclusive, so 2 to 4 extra lines are added.
                val extraCount = Random.nextInt(2, 5)
                for (i in 0 until extraCount) {
                    headerList.add("${randomString(8, 16)}: ${randomString(16, 24)}")
                }
            }

            // Each header ends with CRLF, including the last, e.g. "A: 1\r\nB: 2\r\n".
            val finalHeaders = headerList.joinToString("\r\n") + "\r\n"
            val uri = Uri.parse(request.url)
            // Three-valued flag: true for dailymotion, false for vimeo, and null for any other
            // site.
            val isServer1: Boolean? = when (site) {
                "dailymotion" -> true
                "vimeo" -> false
                else -> null
            }

            return try {
                // The non-null assertion throws when no module is set, which the catch below
                // converts to null.
                val ffmpeg = DebugLog.ffmpegModule!!
                val fileName = request.fileName
                val total = request.size
                val altFileName = request.altFileName
                // altFileName is forwarded as sub only when it contains ".m3u8" in any case;
                // otherwise null is passed.
                val sub = if (altFileName.contains(".m3u8", true)) altFileName else null

                ffmpeg.downloadStream(
                    application, fileName, uri, finalHeaders, total, isServer1, sub, request.id,
                    ValueUpdateAction(task, 7)
                )
            } catch (t: Throwable) {
                val errorMsg = "HLS download exception: $t"
                // Logging failures fall back to println, and the Log.e failure is swallowed, so
                // this branch always returns null.
                try {
                    DebugLog.log(errorMsg)
                } catch (inner: Throwable) {
                    println("DEBUG: $errorMsg")
                }
                try {
                    Log.e("FFmpegHLS", "runHlsDownloadAttempt exception: $t", t)
                } catch (ignore: Throwable) {
                }
                null
            }
        }
    }

    /**
     * Registration applies only to non-HLS tasks and happens at most once until unregisterDownload
     * clears started; both methods are synchronized on the task.
     */
    @Synchronized
    fun registerDownload() {
        if (!isHls && !started) {
            started = true
            val application = AppContainer.application()
            val id = request.id
            val title = request.title
            // An empty title is passed as null.
            val safeTitle = if (title.isEmpty()) null else title
            NotificationBuilder.beginDownload(application, id, safeTitle)
        }
    }

    @Synchronized
    fun unregisterDownload() {
        if (started) {
            started = false
            NotificationBuilder.endDownload(AppContainer.application(), request.id)
        }
    }

    /**
     * Updates the existing activeDownloads entry for this id, under the map's lock, and adds
     * nothing when no entry exists. Progress is computed before taking the lock, and an empty
     * title leaves the stored title unchanged.
     */
    fun updateRegistry() {
        val map = DownloadForegroundService.activeDownloads
        val id = request.id
        val title = request.title
        val safeTitle = if (title.isEmpty()) null else title
        val currentProgress = computeProgress()
        synchronized(map) {
            map[id]?.let {
                if (!safeTitle.isNullOrEmpty()) {
                    it.title = safeTitle
                }
                it.percent = currentProgress
            }
        }
    }

    /**
     * Cancels any pending job; attempts is cleared only when asked.
     */
    @Synchronized
    fun cancelAndReset(resetAttempts: Boolean) {
        pendingJob?.cancel(null)
        pendingJob = null
        if (resetAttempts) {
            attempts = 0
        }
    }

    /**
     * HLS tasks drop their cache by request id, and two-part tasks delete both reserved merge
     * files. Single-part files are left untouched, and all errors are swallowed.
     */
    fun cleanup() {
        if (isHls) {
            try {
                HlsCache.delete(AppContainer.application(), request.id)
            } catch (e: Throwable) {
            }
        } else if (parts.size > 1) {
            try {
                val primary = File(primaryPath)
                if (primary.exists()) {
                    primary.delete()
                }
                val secondary = File(secondaryPath)
                if (secondary.exists()) {
                    secondary.delete()
                }
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * Equality depends only on the request id, so two tasks for the same request compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other !is DownloadTask) {
            return false
        }
        return request.id == other.request.id
    }

    /**
     * Does nothing for a non-HLS task with no parts. Otherwise, each part's worker is enqueued
     * with its URI and the state is set back to QUEUED.
     */
    fun startParts() {
        if (isHls) {
            startHls()
        } else if (parts.isNotEmpty()) {
            registerDownload()
            for (p in parts) {
                p.worker.enqueue(p.uri)
            }
            setState(DownloadState.QUEUED)
        }
    }

    /**
     * Returns 0..100. HLS reports 100 only once COMPLETED. A single-part or
     * completed-at-construction task can reach 100, while the merge path caps at 99.
     */
    fun computeProgress(): Int {
        if (isHls) {
            if (DownloadState.COMPLETED == currentState) return 100
            return if (DownloadState.RUNNING == currentState ||
                DownloadState.MERGING == currentState ||
                DownloadState.MERGING == currentState
            ) {
                // The cap keeps HLS below 100 until setState(COMPLETED).
                progress.coerceIn(0, 99)
            } else {
                0
            }
        } else {
            var needsMerge = false
            if (parts.size > 1) {
                needsMerge = true
            }

            if (!needsMerge) {
                // A task created as already downloaded has no parts and reports 100.
                if (parts.isEmpty()) return 100

                val part = parts.first()
                val info = part.worker.info() ?: return 0
                if (info.invalid) return 0

                // For example, 25,000,000 downloaded of 100,000,000 gives 25.
                val finalProgress = if (part.downloaded() <= 0L || part.total() <= 0L) 0 else {
                    (part.downloaded() * 100.0f / part.total()).toInt()
                }
                return Math.min(finalProgress, 100)
            } else {
                var totalDownloaded = 0L
                var totalSize = 0L

                for (part in parts) {
                    val partTotal = part.total()
                    val info = part.worker.info() ?: return 0
                    // If any part lacks info, is invalid or has no known size, the whole result is
                    // 0.
                    if (info.invalid || partTotal <= 0L) return 0

                    totalDownloaded += part.downloaded()
                    totalSize += partTotal
                }

                // Scales the combined percentage by a size-dependent factor, e.g. 60,000,000 of
                // 120,000,000 bytes gives base 50 × 0.93 = 46.5, truncated to 46; the result is
                // then capped at 99.
                val weightFactor = if (totalSize >= 150_000_000L) {
                    0.980f
                } else if (totalSize >= 100_000_000L) {
                    0.930f
                } else if (totalSize >= 50_000_000L) {
                    0.860f
                } else if (totalSize >= 30_000_000L) {
                    0.800f
                } else {
                    0.750f
                }

                val basePercent = ((totalDownloaded * 100.0f) / totalSize).toInt()
                val finalPercent = (basePercent * weightFactor).toInt()
                return Math.min(finalPercent, 99)
            }
        }
    }

    /**
     * Prefers the request's knownTotal. Otherwise, it sums the part sizes but returns 0 when any
     * part size is unknown; HLS always returns 0.
     */
    fun computeTotalBytes(): Long {
        if (!isHls) {
            if (request.knownTotal > 0L) {
                return request.knownTotal
            }
            var totalBytes = 0L
            val iterator = parts.iterator()
            while (iterator.hasNext()) {
                val partSize = iterator.next().total()
                if (partSize <= 0L) return 0L
                totalBytes += partSize
            }
            return totalBytes
        }
        return 0L
    }

    /**
     * True when every part is COMPLETED, which includes a task with no parts (0 == 0).
     */
    fun allPartsCompleted(): Boolean {
        return parts.count {
            it.status == PartState.COMPLETED
        } == parts.size
    }

    /**
     * COMPLETED launches MergeStatusTask and RUNNING only refreshes progress. FAILED marks the
     * task failed, ends registration, reports the error or the key "error_merge_failed", and
     * launches a follow-up task; any other state is ignored.
     */
    fun onMergeStatus(status: MergeStatus) {
        val scope = manager.scope
        val state = status.state
        if (state == MergeState.COMPLETED) {
            CoroutineLauncher.launch(scope, null, MergeStatusTask(this, status, null, 9), 3)
            return
        }
        if (state == MergeState.RUNNING) {
            manager.notifyProgress(request)
            return
        }
        if (state == MergeState.FAILED) {
            currentState = DownloadState.FAILED
            unregisterDownload()
            val message = status.error ?: "error_merge_failed"
            manager.notifyStatus(request, currentState, message)
            CoroutineLauncher.launch(scope, null, QueueAdvanceTask(2, null), 3)
        }
    }

    /**
     * HLS pauses only from RUNNING, cancelling both its coroutine and the ffmpeg module. Non-HLS
     * always resets attempts, but pauses parts only from MERGING or RUNNING.
     */
    fun pause() {
        if (isHls) {
            if (currentState == DownloadState.RUNNING) {
                downloadJob?.cancel(null)
                downloadJob = null
                try {
                    DebugLog.ffmpegModule?.cancel()
                } catch (e: Throwable) {
                }
                setState(DownloadState.PAUSED)
            }
        } else {
            cancelAndReset(true)
            val state = currentState
            if (DownloadState.MERGING == state || DownloadState.RUNNING == state) {
                for (part in parts) {
                    part.pause()
                }
                // A merge in progress for this task is cancelled and removed from the merge queue.
                if (DownloadState.MERGING == currentState && this == MergeQueue.current && MergeQueue.current != null) {
                    val session = MergeQueue.session
                    if (session != null) {
                        session.callback = null
                        // The ffmpeg module is cancelled only when the session has a non-negative
                        // execution id.
                        if (session.executionId >= 0L) {
                            DebugLog.ffmpegModule?.cancel()
                        }
                        MergeQueue.session = null
                    }
                    MergeQueue.pending.remove(MergeQueue.current)
                    MergeQueue.current = null
                }
                setState(DownloadState.PAUSED)
            }
        }
    }

    /**
     * Acts only from PAUSED. When every part has already finished, it skips straight to finish
     * instead of resuming the parts.
     */
    fun resume() {
        if (currentState == DownloadState.PAUSED) {
            if (isHls) {
                startHls()
                return
            }
            cancelAndReset(true)
            registerDownload()
            if (allPartsCompleted()) {
                finish()
                return
            }
            setState(DownloadState.RUNNING)
            for (part in parts) {
                part.resume()
            }
        }
    }

    /**
     * Same as resume, except it also accepts FAILED.
     */
    fun retry() {
        val state = currentState
        if (state == DownloadState.PAUSED || state == DownloadState.FAILED) {
            if (isHls) {
                startHls()
                return
            }
            cancelAndReset(true)
            registerDownload()
            if (allPartsCompleted()) {
                finish()
                return
            }
            setState(DownloadState.RUNNING)
            for (part in parts) {
                part.resume()
            }
        }
    }

    /**
     * Skipped while RUNNING or MERGING, which keeps a second HLS coroutine from being launched.
     */
    fun startHls() {
        val state = currentState
        if (state != DownloadState.RUNNING && state != DownloadState.MERGING) {
            setState(DownloadState.RUNNING)
            var downloaded = 0L
            try {
                downloaded = HlsCache.downloadedBytes(AppContainer.application(), request.id)
            } catch (e: Throwable) {
            }
            // Seed the progress from bytes already on disk.
            if (downloaded > 0L && request.size > 0L) {
                // Seeds progress from cached bytes, e.g. 30,000,000 of 200,000,000 gives 15; the
                // value is clamped to 1..94 and only ever raises progress.
                val percent = (downloaded * 100L / request.size).toInt().coerceIn(1, 94)
                if (percent > progress) {
                    progress = percent
                }
            } else if (progress <= 0) {
                // Shows at least 1% when nothing is cached yet.
                progress = 1
            }
            manager.notifyProgress(request)
            // The previous job is cancelled before the new one is launched, so at most one HLS
            // coroutine is referenced at a time.
            downloadJob?.cancel(null)
            downloadJob = CoroutineLauncher.launch(manager.scope, null, HlsDownloadTask(this, null, 2), 3)
        }
    }

    /**
     * Two parts go to MERGING and a merge task. A single part records the total size into
     * knownTotal and launches the finalize task.
     */
    fun finish() {
        val scope = manager.scope
        if (parts.size > 1) {
            setState(DownloadState.MERGING)
            manager.notifyStatus(request, DownloadState.MERGING, null)
            CoroutineLauncher.launch(scope, null, MergeTask(this, null, 2), 3)
            return
        }
        request.knownTotal = computeTotalBytes()
        CoroutineLauncher.launch(scope, null, FinalizeTask(this, null), 3)
    }

    /**
     * Stores the ordinal on the request as well. COMPLETED and PAUSED end the registration, and
     * only COMPLETED notifies the manager here.
     */
    fun setState(state: DownloadState) {
        currentState = state
        request.stateOrdinal = state.ordinal
        if (DownloadState.COMPLETED == state || DownloadState.PAUSED == state) {
            unregisterDownload()
        }
        if (DownloadState.COMPLETED == state) {
            manager.notifyStatus(request, DownloadState.COMPLETED, null)
        }
    }
}

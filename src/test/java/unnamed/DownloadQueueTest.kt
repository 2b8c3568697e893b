/*
 * Runs DownloadQueue end to end against paths served by LocalSite. It checks finished files and
 * stored state, pause and resume through a Range request, failure then retry, merging of separate
 * video and audio, and the size-weighted progress of a two-part task. Each test enqueues a
 * DownloadItem, then polls its state while idling the main looper so that posted callbacks and
 * LiveData updates run.
 */
package unnamed

import android.app.NotificationManager
import android.os.Looper
import com.video.downloader.VideoDownloaderApplication
import com.video.downloader.data.AppDatabase
import java.io.File
import java.nio.file.Files
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import support.LocalSite

@RunWith(RobolectricTestRunner::class)
class DownloadQueueTest {
    private val app = RuntimeEnvironment.getApplication() as VideoDownloaderApplication
    /**
     * A repeating byte pattern, so bytes written at the wrong offset fail the array comparison.
     */
    private val data = ByteArray(300_000) { (it % 251).toByte() }
    private lateinit var queue: DownloadQueue

    @Before
    fun setUp() {
        LocalSite.reset()
        // The singletons outlive the Application Robolectric makes for each test.
        DownloadQueue.instance = null
        AppDatabase.instance = null
        app.getRepository()
        queue = AppContainer.getInstance().downloadQueue()
    }

    /**
     * Polls done every 50 ms for up to 60 seconds of wall time. It idles the main looper each
     * round so that work posted from download threads runs. On timeout it fails with the given
     * label.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun item(id: String, path: String) =
        DownloadItem(id, title = "Clip $id", site = "generic", url = "https://media.local$path", mimeType = "video/mp4")

    @Test
    fun downloadsOnePartIntoTheDownloadsFolder() {
        LocalSite.file("/clip.mp4", data)
        val item = item("d1", "/clip.mp4")
        queue.enqueue(item, false)
        // The notification with id 42 is already posted right after enqueue, before any bytes
        // arrive.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(42))
        waitFor("completion") { item.isDownloaded() }
        val file = File(item.path)
        assertEquals(FileNames.downloadsDir(app), file.parentFile)
        assertArrayEquals(data, file.readBytes())
        // The DAO lookup runs on the queue's executor, and get() blocks until it returns the
        // stored row.
        val stored = queue.executor.submit<DownloadItem?> { queue.dao.findById("d1") }.get()
        assertEquals(DownloadState.COMPLETED.ordinal, stored!!.stateOrdinal)
    }

    @Test
    fun pauseThenResumeFinishesTheSameFile() {
        LocalSite.file("/slow.mp4", data, slow = true)
        val item = item("d2", "/slow.mp4")
        queue.enqueue(item, false)
        // A plain item has exactly one part, and single() fails otherwise.
        val part = queue.tasks.getValue("d2").parts.single()
        waitFor("some bytes") { part.downloaded() > 50_000 }
        queue.pauseItem(item)
        assertEquals(DownloadState.PAUSED.ordinal, item.stateOrdinal)
        // The one-second wait lets any write in flight at the pause land before the partial file's
        // length is read.
        Thread.sleep(1000)
        val kept = part.file.length()
        assertTrue(kept in 1 until data.size)
        queue.resumeItem(item, true)
        waitFor("completion") { item.isDownloaded() }
        // The resumed request starts at the kept length: with 120000 bytes on disk the header is
        // bytes=120000-, so the same file is extended.
        assertEquals("bytes=$kept-", LocalSite.requests.last().getHeader("Range"))
        assertArrayEquals(data, File(item.path).readBytes())
    }

    @Test
    fun failingServerMarksFailedThenRetryFinishes() {
        LocalSite.serve("/broken.mp4") { MockResponse().setResponseCode(500) }
        val item = item("d3", "/broken.mp4")
        queue.enqueue(item, false)
        waitFor("failure") { item.stateOrdinal == DownloadState.FAILED.ordinal }
        assertEquals("HTTP 500", item.error)
        // The path now serves the whole file, so the retry can complete.
        LocalSite.file("/broken.mp4", data)
        queue.retryItem(item)
        waitFor("completion") { item.isDownloaded() }
        assertArrayEquals(data, File(item.path).readBytes())
    }

    @Test
    fun mergesSeparateVideoAndAudioIntoOneFile() {
        val dir = Files.createTempDirectory("media").toFile()
        fun ffmpeg(vararg args: String) =
            assertEquals(0, ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", *args).start().waitFor())
        ffmpeg("-i", "testsrc=duration=1:size=64x48:rate=10", "-c:v", "mpeg4", "$dir/v.mp4")
        ffmpeg("-i", "sine=duration=1", "-c:a", "aac", "$dir/a.m4a")
        LocalSite.file("/v.mp4", File(dir, "v.mp4").readBytes())
        LocalSite.file("/a.m4a", File(dir, "a.m4a").readBytes())
        // The video URL goes in fileName and the audio URL in altFileName, which gives the item
        // two parts to fetch and merge.
        val item = item("d4", "/v.mp4").apply { fileName = url; altFileName = "https://media.local/a.m4a" }
        queue.enqueue(item, false)
        // The wait ends on either final state, so a failed merge reports item.error in the
        // assertion below instead of timing out.
        waitFor("merge") { item.isDownloaded() || item.stateOrdinal == DownloadState.FAILED.ordinal }
        assertTrue(item.error ?: "", item.isDownloaded())
        val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", item.path)
            .start().inputStream.bufferedReader().readLines()
        assertEquals(listOf("audio", "video"), probe.filter { it.isNotBlank() }.sorted())
    }

    @Test
    fun twoPartProgressIsWeightedBySizeAndNeedsEveryTotal() {
        val item = item("d5", "/v5.mp4").apply { fileName = url; altFileName = "https://media.local/a5.m4a" }
        // The task is built but never enqueued, so no download runs and the part counters can be
        // set by hand.
        val task = DownloadTask(queue, item, false)
        fun progress(video: Pair<Long, Long>, audio: Pair<Long, Long>): Int {
            task.parts.zip(listOf(video, audio)).forEach { (part, bytes) ->
                part.worker.info = DownloadPart.Info(false)
                part.downloadedBytes = bytes.first
                part.totalBytes = bytes.second
            }
            return task.computeProgress()
        }
        assertEquals(46, progress(50_000_000L to 100_000_000L, 10_000_000L to 20_000_000L))
        // Even with both parts fully downloaded the result stays below 100.
        assertEquals(98, progress(140_000_000L to 140_000_000L, 10_000_000L to 10_000_000L))
        // An audio total of 0 makes the whole result 0, although the video part is half done.
        assertEquals(0, progress(10_000_000L to 20_000_000L, 0L to 0L))
    }
}

/*
 * Drives MainActivity's home screen under Robolectric against pages and files served by LocalSite.
 * A link typed into the URL box resolves into a quality sheet. After the mobile-data consent
 * dialog, the chosen format is queued, and the finished download appears in the home list and
 * opens the player. Other tests cover refused links, the free daily limit and its rewarded-ad
 * bypass, the premium-quality dialog, and a DASH format whose video and audio are downloaded and
 * merged. Each test resets LocalSite and the queue and database singletons before building the
 * activity.
 */
package unnamed

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.all.social.video.downloader.R
import com.video.downloader.VideoDownloaderApplication
import com.video.downloader.activity.MainActivity
import com.video.downloader.data.AppDatabase
import com.video.downloader.player.PlayerActivity
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowToast
import support.LocalSite

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val looper get() = shadowOf(Looper.getMainLooper())
    private lateinit var activity: MainActivity
    private lateinit var home: HomeFragment
    private val fm get() = activity.supportFragmentManager
    /**
     * Read through a getter because setUp replaces the queue singleton before each test.
     */
    private val queue get() = AppContainer.getInstance().downloadQueue()

    @Before
    fun setUp() {
        LocalSite.reset()
        DownloadQueue.instance = null
        AppDatabase.instance = null
        // The singletons outlive the Application Robolectric makes for each test.
        (RuntimeEnvironment.getApplication() as VideoDownloaderApplication).getRepository()
        // English is forced so that status texts such as "completed 100%" and "merging" match the
        // strings compared below.
        PrefsHelper.prefs(RuntimeEnvironment.getApplication()).edit().putString("pref_language_code", "en").commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Twelve seconds of looper time let delayed startup work finish before the home fragment
        // is looked up by its tag.
        looper.idleFor(Duration.ofSeconds(12))
        home = fm.findFragmentByTag("FragmentHome") as HomeFragment
    }

    /**
     * Polls for up to 60 seconds of wall time, idling the main looper every 50 ms so UI work
     * posted by background threads runs.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            looper.idle()
            Thread.sleep(50)
        }
    }

    private fun submit(text: String) {
        home.binding.urlInput.setText(text)
        // Clicking the download button submits the box's text. Idling the looper lets toasts and
        // dialogs from the click appear before the caller checks them.
        home.binding.downloadFab.performClick()
        looper.idle()
    }

    private fun rows(rv: RecyclerView): List<View> {
        // A manual measure and a 1000 by 2000 layout make the RecyclerView create its row views.
        // Only rows that fit in that area are returned.
        rv.measure(0, 0)
        rv.layout(0, 0, 1000, 2000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** Shows the sheet for [item] and taps its download button. */
    private fun choose(item: DownloadItem) {
        // The sheet is built straight from the item, skipping link resolution, and shown under the
        // tag the checks look it up by.
        QualitySheetFragment(listOf(item), false).show(fm, "BottomSheetDownload")
        looper.idle()
        rows((fm.findFragmentByTag("BottomSheetDownload") as QualitySheetFragment).rvQuality)[0]
            .findViewById<View>(R.id.btnDownload).performClick()
        looper.idle()
    }

    /**
     * Null whenever neither the limit nor the premium dialog is showing.
     */
    private fun limitDialog() = fm.findFragmentByTag("DialogReachLimit") as ReachLimitDialogFragment?

    @Test
    fun submittedLinkListsFormatsAndChosenOneDownloadsIntoHomeList() {
        val data = ByteArray(300_000) { (it % 251).toByte() }
        // The page gives the title in og:title and the formats as an HTML-escaped JSON list in
        // data-sources. Only the 640p file is served, because that is the row downloaded.
        LocalSite.page("/posts/ann-trip-7123456789-AbCd", """<meta property="og:title" content="Beach">
            <video data-sources="[{&quot;src&quot;:&quot;https://media.local/li/640p.mp4&quot;,&quot;type&quot;:&quot;video/mp4&quot;},
            {&quot;src&quot;:&quot;https://media.local/li/360p.mp4&quot;,&quot;type&quot;:&quot;video/mp4&quot;}]"></video>""")
        LocalSite.file("/li/640p.mp4", data)
        // LocalSite answers this link with the page registered under the same path.
        submit("https://www.linkedin.com/posts/ann-trip-7123456789-AbCd")
        waitFor("quality sheet") { fm.findFragmentByTag("BottomSheetDownload") != null }
        val sheet = fm.findFragmentByTag("BottomSheetDownload") as QualitySheetFragment
        assertEquals("Beach", text(sheet.requireView(), R.id.tvDesc))
        val formats = rows(sheet.rvQuality)
        // Rows keep the data-sources order, and each is labelled with quality class, height and
        // MIME type.
        assertEquals(listOf("SD · 640p · video/mp4", "SD · 360p · video/mp4"), formats.map { text(it, R.id.tvQuality) })

        formats[0].findViewById<View>(R.id.btnDownload).performClick()
        // No item is queued until the consent dialog is confirmed.
        looper.idle()
        // Robolectric's network is mobile data: the download waits for the user's consent.
        assertEquals(emptyList<DownloadItem>(), queue.downloadsLiveData.value)
        ((fm.findFragmentByTag("DialogDownloadWithCellular") as DialogFragment).dialog as AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The download finishes on background threads, so the looper-idling wait is what lets the
        // LiveData show it.
        waitFor("download") { queue.downloadsLiveData.value!!.any { it.isDownloaded() } }
        val item = queue.downloadsLiveData.value!!.single()
        assertArrayEquals(data, File(item.path).readBytes())
        looper.idle()
        val row = rows(home.binding.recyclerView).single()
        // The row shows the page title and the completed status at 100%.
        assertEquals(listOf("Beach", "completed 100%"), listOf(R.id.tvItemTitle, R.id.tvItemStatus).map { text(row, it) })
        row.performClick()
        // Tapping a completed row starts PlayerActivity with the downloaded file's path as its
        // data URI.
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        assertEquals(item.path, player.data!!.path)

        LocalSite.file("/clips/Trip-Video.mp4", data)
        // A direct file link also goes through the quality sheet. The saved file keeps the name of
        // the URL's last segment.
        submit("https://media.local/clips/Trip-Video.mp4")
        waitFor("quality sheet") { fm.findFragmentByTag("BottomSheetDownload") != null }
        rows((fm.findFragmentByTag("BottomSheetDownload") as QualitySheetFragment).rvQuality)[0]
            .findViewById<View>(R.id.btnDownload).performClick()
        // On this second download the consent dialog is optional, and it is confirmed only if it
        // is showing.
        looper.idle()
        (fm.findFragmentByTag("DialogDownloadWithCellular") as DialogFragment?)?.let {
            (it.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        waitFor("direct download") { queue.downloadsLiveData.value!!.count { it.isDownloaded() } == 2 }
        assertEquals("Trip-Video.mp4", File(queue.downloadsLiveData.value!!.first { it.id != item.id }.path).name)
        looper.idle()
        rows(home.binding.recyclerView).first { text(it, R.id.tvItemTitle) == "Beach" }.findViewById<View>(R.id.btnItemInfo).performClick()
        looper.idle()
        // The info screen of the first download shows the resolution of the format chosen in its
        // sheet.
        assertEquals("640p", (fm.findFragmentByTag("FragmentFileInfo") as FileInfoFragment).binding.resolutionText.text.toString())
    }

    @Test
    fun emptyUnsupportedAndMediaLessLinksAreRefusedWithTheAppsMessage() {
        submit("")
        assertEquals(activity.getString(R.string.ui_empty_link), ShadowToast.getTextOfLatestToast())
        submit("https://example.org/watch/1")
        assertEquals(activity.getString(R.string.ui_unsupported_link), ShadowToast.getTextOfLatestToast())
        // Empty and unsupported links are refused before any request reaches LocalSite.
        assertTrue(LocalSite.requests.isEmpty())

        // A page with a title but no media source.
        LocalSite.page("/video.gone1/clip", "<html><script>html5player.setVideoTitle('Gone');</script></html>")
        submit("https://www.xvideos.com/video.gone1/clip")
        // The button is re-enabled once resolution ends, which marks the point to read the toast.
        waitFor("resolution") { home.binding.downloadFab.isEnabled }
        assertEquals(activity.getString(R.string.ui_no_media), ShadowToast.getTextOfLatestToast())
        assertNull(fm.findFragmentByTag("BottomSheetDownload"))
    }

    @Test
    fun eleventhFreeDownloadOfTheDayOpensLimitDialogUntilTheNextDay() {
        // The free limit comes from RemoteConfig. Today's count is set one below it.
        val limit = RemoteConfig.getInt("free_daily_download").toLong()
        PreferenceStore.dailyDownloadTime = ShadowSystem.currentTimeMillis() // the clock DateUtils.isToday reads here
        PreferenceStore.dailyDownloadCount = limit - 1
        val item = { id: String -> DownloadItem(id, title = id, url = "https://media.local/$id.mp4", mimeType = "video/mp4", quality = "360p") }
        choose(item("tenth"))
        assertNull(limitDialog())
        // The tenth download is allowed and brings the count up to the limit.
        assertEquals(limit, PreferenceStore.dailyDownloadCount)

        choose(item("eleventh"))
        // At the limit the dialog opens instead. The count stays the same, and the item never
        // reaches the queue.
        assertEquals(0, limitDialog()!!.flag)
        assertTrue(limitDialog()!!.bind.messageText.text.contains(" 10 "))
        assertEquals(limit, PreferenceStore.dailyDownloadCount)
        assertTrue(queue.downloadsLiveData.value!!.none { it.id == "eleventh" })
        limitDialog()!!.bind.closeButton.performClick()
        looper.idle()

        // Moving the stored time back 24 hours makes it no longer today, so the count restarts and
        // this download makes it 1.
        PreferenceStore.dailyDownloadTime = ShadowSystem.currentTimeMillis() - 86_400_000L
        choose(item("next day"))
        assertNull(limitDialog())
        assertEquals(1L, PreferenceStore.dailyDownloadCount)
    }

    @Test
    fun watchingTheRewardedAdAtTheDailyLimitDownloadsTheDialogsItem() {
        PreferenceStore.dailyDownloadTime = ShadowSystem.currentTimeMillis()
        PreferenceStore.dailyDownloadCount = RemoteConfig.getInt("free_daily_download").toLong()
        choose(DownloadItem("ad", title = "Ad", url = "https://media.local/ad.mp4", mimeType = "video/mp4", quality = "360p"))
        // Taken just before the tap, so that a show time from an earlier ad cannot pass the check
        // below.
        val clicked = System.currentTimeMillis()
        limitDialog()!!.bind.watchAdsButton.performClick()
        looper.idle()
        assertTrue(AdsController.lastRewardedShowTime >= clicked) // the ad showed
        ((fm.findFragmentByTag("DialogDownloadWithCellular") as DialogFragment).dialog as AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idle()
        // After the ad and the consent dialog, exactly the dialog's own item is queued.
        assertEquals(listOf("ad"), queue.downloadsLiveData.value!!.map { it.id })
    }

    @Test
    fun premiumQualityOpensPremiumDialogForFreeUser() {
        PreferenceStore.dailyDownloadTime = ShadowSystem.currentTimeMillis()
        PreferenceStore.dailyDownloadCount = 0
        // A 1080p quality opens the same dialog with the premium title for a free user, and the
        // daily count is left untouched.
        choose(DownloadItem("hd", title = "Clip", url = "https://media.local/hd.mp4", mimeType = "video/mp4", quality = "1080p"))
        val dialog = limitDialog()!!
        assertEquals(activity.getString(R.string.premium_quality_title), dialog.bind.titleText.text.toString())
        assertEquals(0L, PreferenceStore.dailyDownloadCount)
    }

    @Test
    fun facebookVideoQualityDownloadsWithItsAudioAndMergesIntoOneFile() {
        val dir = Files.createTempDirectory("fb").toFile()
        fun ffmpeg(vararg args: String) =
            assertEquals(0, ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", *args).start().waitFor())
        // VP9 video and Opus audio in WebM, made from ffmpeg's lavfi test sources. Only the 72p
        // video is served, because that is the row picked.
        ffmpeg("-i", "testsrc=duration=1:size=96x72:rate=10", "-c:v", "libvpx-vp9", "$dir/v.webm")
        ffmpeg("-i", "sine=duration=1", "-c:a", "libopus", "$dir/a.webm")
        LocalSite.file("/fb/v72.webm", File(dir, "v.webm").readBytes())
        LocalSite.file("/fb/a.webm", File(dir, "a.webm").readBytes())
        fun rep(attrs: String, file: String) = """<Representation $attrs><BaseURL>https://media.local/fb/$file</BaseURL></Representation>"""
        // Two video Representations and one audio one. The one-second mediaPresentationDuration
        // becomes the 0:01 shown in the sheet.
        val mpd = """<?xml version="1.0"?><MPD mediaPresentationDuration="PT0H0M1.000S"><Period><AdaptationSet>""" +
            rep("""mimeType="video/webm" width="96" height="72"""", "v72.webm") + rep("""mimeType="video/webm" width="192" height="144"""", "v144.webm") +
            "</AdaptationSet><AdaptationSet>" + rep("""mimeType="audio/webm"""", "a.webm") + "</AdaptationSet></Period></MPD>"
        // The manifest is embedded as a quoted JSON string under video.dash_manifest, next to
        // og:title for the title.
        LocalSite.page("/reel/4711", """<meta property="og:title" content="Lake"><script type="application/json">{"video":{"dash_manifest":${JSONObject.quote(mpd)}}}</script>""")
        submit("https://www.facebook.com/reel/4711")
        waitFor("quality sheet") { fm.findFragmentByTag("BottomSheetDownload") != null }
        val sheet = fm.findFragmentByTag("BottomSheetDownload") as QualitySheetFragment
        assertEquals(listOf("Lake", "0:01"), listOf(R.id.tvDesc, R.id.tvDuration).map { text(sheet.requireView(), it) })
        val formats = rows(sheet.rvQuality)
        // Video rows are listed tallest first, the reverse of the manifest order, and the audio
        // set gets no row of its own.
        assertEquals(listOf("SD · 144p · video/webm", "SD · 72p · video/webm"), formats.map { text(it, R.id.tvQuality) })

        // The merge waits while the test holds the merge queue, so the row shows it.
        assertTrue(MergeQueue.mutex.tryLock())
        try {
            // formats[1] is the 72p row, and its audio is fetched along with it.
            formats[1].findViewById<View>(R.id.btnDownload).performClick()
            looper.idle()
            ((fm.findFragmentByTag("DialogDownloadWithCellular") as DialogFragment).dialog as AlertDialog)
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor("merging row") { rows(home.binding.recyclerView).any { text(it, R.id.tvItemStatus).startsWith("merging") } }
        } finally {
            // Unlocking in finally lets the merge go ahead, and releases the mutex even if the
            // wait above fails.
            MergeQueue.mutex.unlock()
        }
        waitFor("completed row") { rows(home.binding.recyclerView).any { text(it, R.id.tvItemStatus) == "completed 100%" } }
        // ffprobe prints one codec_type per stream. Exactly one audio and one video stream means
        // the two downloads became one file.
        val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", queue.downloadsLiveData.value!!.single().path)
            .start().inputStream.bufferedReader().readLines()
        assertEquals(listOf("audio", "video"), probe.filter { it.isNotBlank() }.sorted())
    }
}

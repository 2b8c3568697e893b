/*
 * Robolectric tests that SourceResolver turns links from several sites into downloadable formats,
 * with the pages it fetches served by LocalSite. Each test registers a response for a path,
 * resolves a public link with runBlocking and compares one summary line per format: site, url,
 * quality label and resolution. Title, id, status and error are checked where a site provides
 * them. The last test checks isSupported against link parsing and the remote
 * disabled_media_sources map.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.LocalSite

@RunWith(RobolectricTestRunner::class)
class SourceResolverTest {
    /**
     * Clears pages registered by earlier tests, so a path only answers with what the current test
     * registered.
     */
    @Before
    fun setUp() = LocalSite.reset()

    private fun resolve(url: String) = runBlocking { SourceResolver.resolveSource(url) }

    private fun ParseResult.summary() = formats.map { "${it.site} ${it.url} ${it.quality} ${it.resolution}" }

    @Test
    fun dailymotionResolvesHlsVariantsFromPlayerMetadata() {
        // Only the auto quality's HLS master is given. The resolver is expected to split it into
        // one format per variant, resolving each relative URI (1080.m3u8) against the master's
        // URL.
        LocalSite.page("/player/metadata/video/x8abcd", """{"title":"Clip","owner":{"screenname":"Ann"},
            "qualities":{"auto":[{"type":"application/x-mpegURL","url":"https://media.local/hls/x8abcd.m3u8"}]}}""", "application/json")
        LocalSite.page("/hls/x8abcd.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,NAME=\"360\"\n360.m3u8\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=5000000,RESOLUTION=1920x1080,NAME=\"1080\"\n1080.m3u8\n")
        val result = resolve("https://www.dailymotion.com/video/x8abcd")
        // Variants come out highest first, and the labels follow the height: 1080 gives Full HD
        // and 360 gives SD.
        assertEquals(listOf("dailymotion https://media.local/hls/1080.m3u8 Full HD 1080p",
            "dailymotion https://media.local/hls/360.m3u8 SD 360p"), result.summary())
        assertEquals("Clip", result.formats[0].title)
    }

    @Test
    fun xvideosResolvesLowAndHighUrlsAndGivesReasonForPageWithoutMedia() {
        LocalSite.page("/video.abc123/clip", """<script>html5player.setVideoTitle('Clip &amp; more');
            html5player.setVideoUrlLow('https://media.local/xv/mp4_360p.mp4');
            html5player.setVideoUrlHigh('https://media.local/xv/mp4_720p.mp4');</script>""")
        val result = resolve("https://www.xvideos.com/video.abc123/clip")
        // Low comes before high here, in the order the page sets them, not sorted highest first.
        assertEquals(listOf("xvideos https://media.local/xv/mp4_360p.mp4 SD 360p",
            "xvideos https://media.local/xv/mp4_720p.mp4 HD 720p"), result.summary())
        // The HTML entity &amp; in the title is expected decoded to &.
        assertEquals("Clip & more", result.formats[0].title)

        LocalSite.page("/video.gone1/clip", "<html><script>html5player.setVideoTitle('Gone');</script></html>")
        val empty = resolve("https://www.xvideos.com/video.gone1/clip")
        // A page with a title but no media URL resolves to status 1 with error no_media_found, not
        // to an empty format list.
        assertEquals(1, empty.status)
        assertEquals("no_media_found", empty.error)
    }

    @Test
    fun xnxxResolvesLowAndHighUrls() {
        // The title comes from og:title here, and the media calls use double quotes instead of the
        // single quotes on the xvideos page.
        LocalSite.page("/video-k2x9/clip", """<meta property="og:title" content="Beach"><script>
            html5player.setVideoUrlLow("https://media.local/xn/low.mp4");html5player.setVideoUrlHigh("https://media.local/xn/high.mp4");</script>""")
        val result = resolve("https://www.xnxx.com/video-k2x9/clip")
        assertEquals(listOf("SD https://media.local/xn/low.mp4", "HD https://media.local/xn/high.mp4"), result.formats.map { "${it.quality} ${it.url}" })
        assertEquals("Beach", result.formats[0].title)
    }

    @Test
    fun snapchatResolvesSpotlightStoryFromNextData() {
        // mediaUrl has JSON-escaped slashes while contentUrl has plain ones; the expected URL has
        // plain slashes either way.
        LocalSite.page("/spotlight/W7abcXYZ", """<html><script id="__NEXT_DATA__" type="application/json">{"props":{"pageProps":
            {"spotlightFeed":{"spotlightStories":[{"story":{"storyId":{"value":"W7abcXYZ"},"snapList":[{"snapId":{"value":"W7abcXYZ"},
            "snapUrls":{"mediaUrl":"https:\/\/media.local\/snap\/a.mp4"}}]},"metadata":{"videoMetadata":{"name":"Sunset","height":1280,
            "width":720,"contentUrl":"https://media.local/snap/a.mp4"}}}]}}}}</script></html>""")
        val result = resolve("https://www.snapchat.com/spotlight/W7abcXYZ")
        // Labelled by its height of 1280, so this 720-wide portrait clip counts as Full HD 1280p.
        assertEquals(listOf("snapchat https://media.local/snap/a.mp4 Full HD 1280p"), result.summary())
        assertEquals("Sunset", result.formats[0].title)
    }

    @Test
    fun linkedInResolvesVideoDataSourcesHighestFirst() {
        // data-sources is a JSON array escaped with &quot;. 720p is listed second yet is expected
        // first.
        LocalSite.page("/posts/jane-doe-hiring-7123456789-AbCd", """<meta property="og:title" content="Hiring">
            <video class="player" data-sources="[{&quot;src&quot;:&quot;https://media.local/li/360p.mp4&quot;,&quot;type&quot;:&quot;video/mp4&quot;},
            {&quot;src&quot;:&quot;https://media.local/li/720p.mp4&quot;,&quot;type&quot;:&quot;video/mp4&quot;}]"></video>""")
        val result = resolve("https://www.linkedin.com/posts/jane-doe-hiring-7123456789-AbCd")
        assertEquals(listOf("linkedin https://media.local/li/720p.mp4 HD 720p",
            "linkedin https://media.local/li/360p.mp4 SD 360p"), result.summary())
        // The id is the numeric run inside the post's slug.
        assertEquals("7123456789", result.id)
    }

    @Test
    fun isSupportedAcceptsKnownLinksAndRefusesDisabledSourcesAndUnparseableLinks() {
        val link = "https://www.xnxx.com/video-k2x9/clip"
        assertTrue(SourceResolver.isSupported(link))
        // A string that does not parse as a link is refused.
        assertFalse(SourceResolver.isSupported("not a link"))
        // Disabling only xnxx leaves xvideos supported, so the switch applies per source.
        RemoteConfig.localPrefs!!.edit().putString("disabled_media_sources", """{"xnxx":true}""").commit()
        assertFalse(SourceResolver.isSupported(link))
        assertTrue(SourceResolver.isSupported("https://www.xvideos.com/video.abc123/clip"))
    }
}

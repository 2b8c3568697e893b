/*
 * Decides which site parser accepts a link and, for FacebookParser, turns the DASH manifest
 * embedded in a page into downloadable items. Each SiteParser holds a source name and regex
 * patterns. matches accepts a URL when any pattern covers the whole string. FacebookParser also
 * overrides separateStreams: it pulls the manifest out of the HTML, reads each representation's
 * type, height and address, and pairs every video stream with the first audio stream.
 */
package unnamed

import java.util.regex.Pattern
import org.json.JSONTokener

/** A site's page parser: its URL patterns, one page request, the media its page names. */
open class SiteParser(private val site: String, vararg patterns: String) : GenericExtractor() {
    /**
     * Compiled once per instance. Every pattern starts with (?i), so scheme and host match in any
     * letter case, and the optional leading group admits any subdomain.
     */
    private val urlPatterns = patterns.map { Pattern.compile(it) }

    override fun sourceName(): String = site

    /**
     * matches() must cover the whole URL, which is why each pattern ends in /.*; a link with
     * nothing after the host and no trailing slash is rejected.
     */
    override fun matches(url: String): Boolean = urlPatterns.any { it.matcher(url).matches() }
}

class TikTokParser : SiteParser("tiktok", "(?i)https?://([a-zA-Z0-9-]+\\.)?tiktok\\.com/.*")

class VimeoParser : SiteParser("vimeo", "(?i)https?://([a-zA-Z0-9-]+\\.)?vimeo\\.com/.*")

class TelegramParser : SiteParser("telegram", "(?i)https?://(www\\.)?(t|telegram)\\.me/.*")

class PinterestParser : SiteParser(
    "pinterest", "(?i)https?://([a-zA-Z0-9-]+\\.)?pinterest\\.[a-z.]{2,6}/.*", "(?i)https?://pin\\.it/.*"
)

class TwitchParser : SiteParser("twitch", "(?i)https?://([a-zA-Z0-9-]+\\.)?twitch\\.tv/.*")

class CapCutParser : SiteParser("capcut", "(?i)https?://([a-zA-Z0-9-]+\\.)?capcut\\.(com|net)/.*")

class LikeeParser : SiteParser("likee", "(?i)https?://([a-zA-Z0-9-]+\\.)?likee\\.(video|com)/.*")

class MojParser : SiteParser("moj", "(?i)https?://([a-zA-Z0-9-]+\\.)?mojapp\\.in/.*")

class PornhubParser : SiteParser("pornhub", "(?i)https?://([a-zA-Z0-9-]+\\.)?pornhub\\.(com|org|net)/.*")

class XhamsterParser : SiteParser("xhamster", "(?i)https?://([a-zA-Z0-9-]+\\.)?xhamster\\d*\\.(com|desi|one)/.*")

/** Facebook: one item per video stream of the page's DASH manifest, each with its audio stream to merge. */
class FacebookParser : SiteParser(
    "facebook", "(?i)https?://([a-zA-Z0-9-]+\\.)?facebook\\.com/.*", "(?i)https?://fb\\.watch/.*"
) {
    override fun separateStreams(html: String, postId: String, title: String, thumb: String, page: String): List<DownloadItem> {
        // The manifest sits in the page as a JSON string value; a page without one yields no
        // items.
        val manifest = manifestPattern.find(html)?.groupValues?.get(1) ?: return emptyList()
        // Wrapping the captured text in quotes and reading it as a JSON value undoes its escapes,
        // giving the raw MPD XML.
        val mpd = JSONTokener("\"$manifest\"").nextValue() as String
        // mimeType, height and BaseURL of each representation
        val streams = representationPattern.findAll(mpd).map { m ->
            Triple(attr(m.groupValues[1], "mimeType"), attr(m.groupValues[1], "height").toIntOrNull() ?: 0, MediaUtils.unescape(m.groupValues[2].trim()))
        }.toList()
        // Only the first audio representation is used; a manifest without audio yields an empty
        // list even when it has video.
        val audio = streams.firstOrNull { it.first.startsWith("audio") }?.third ?: return emptyList()
        // "PT1H2M3.5S" gives 3723500 ms.
        val duration = durationPattern.find(mpd)?.destructured?.let { (h, m, s) ->
            ((h.toLongOrNull() ?: 0L) * 3600 + (m.toLongOrNull() ?: 0L) * 60) * 1000 + ((s.toDoubleOrNull() ?: 0.0) * 1000).toLong()
        } ?: 0L
        // Tallest video first, so index 0 has the greatest height; a representation without a
        // height attribute counts as 0 and sorts last.
        return streams.filter { it.first.startsWith("video") }.sortedByDescending { it.second }.mapIndexed { i, (type, height, video) ->
            item(video, postId, i, title, thumb, page, height).apply {
                mimeType = type
                this.duration = duration
                fileName = video
                altFileName = audio
            }
        }
    }

    private fun attr(tag: String, name: String) = Regex("\\b$name=\"([^\"]*)\"").find(tag)?.groupValues?.get(1) ?: ""

    companion object {
        private val manifestPattern = Regex(""""dash_manifest":"((?:\\.|[^"\\])*)"""")
        private val representationPattern = Regex("(?s)<Representation\\b([^>]*)>.*?<BaseURL>(.*?)</BaseURL>")
        private val durationPattern = Regex("mediaPresentationDuration=\"PT(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?\"")
    }
}

// The code names no further site: these match nothing.
class FifteenthSiteParser : SiteParser("")

class SeventeenthSiteParser : SiteParser("")

class EighteenthSiteParser : SiteParser("")

class NineteenthSiteParser : SiteParser("")

class TwentiethSiteParser : SiteParser("")

class TwentyFirstSiteParser : SiteParser("")

class TwentySecondSiteParser : SiteParser("")

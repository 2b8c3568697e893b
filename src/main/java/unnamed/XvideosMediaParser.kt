/*
 * Extracts the low and high quality video URLs from a page on the xvideos family of hosts. extract
 * takes an id from the URL path, fetches the page once with fixed Accept headers plus the shared
 * user agent, and passes non-empty HTML to buildResult. Any exception is logged and turned into an
 * error result. buildResult reads the title, thumbnail and duration from player setup calls, meta
 * tags or a duration span, then creates one DownloadItem for each distinct setVideoUrlLow or
 * setVideoUrlHigh source.
 */
package unnamed

import java.util.regex.Pattern
import okhttp3.OkHttpClient
import okhttp3.Request

class XvideosMediaParser : MediaParser() {
    private val headers: Map<String, String> = defaultHeaders
    /**
     * The client is created lazily on the first read of client.value.
     */
    private val client: Lazy<OkHttpClient> = lazy(unnamed.ClientConfigSupplier(20))

    companion object {
        // Accepts an optional subdomain, one of the listed host names with optional digits (e.g.
        // xvideos2), one of five top-level domains, and any path.
        private val urlPatterns: ArrayList<Pattern> = arrayListOf(
            Pattern.compile("(?i)https?://([a-zA-Z0-9-]+\\.)?(?:xvideos\\d*|xvv1deos|xv-videos\\d*)\\.(?:com|es|net|uk|org)/.*")
        )
        // Takes the alphanumeric run after /video, /video. or /embedframe/; e.g.
        // /video.abc123/title yields abc123.
        private val videoIdPattern = Regex("(?i)/(?:video\\.?|embedframe/)([0-9a-z]+)")
        private val videoIdFromUrlPattern = Regex("(?i)(?:xvideos\\d*|xvv1deos|xv-videos\\d*)\\.(?:com|es|net|uk|org)/(?:video\\.?|embedframe/)([0-9a-z]+)")
        // Group 1 captures the opening quote and the backreference requires the same quote to
        // close, so group 2 is the quoted text; the thumbnail patterns below work the same way.
        private val titlePattern = Regex("(?:html5player\\.)?setVideoTitle\\s*\\(\\s*(['\"])(.*?)\\1")
        private val thumbPattern = Regex("(?:html5player\\.)?setThumbUrl169\\s*\\(\\s*(['\"])(.*?)\\1")
        private val thumbFallbackPattern = Regex("(?:html5player\\.)?setThumbUrl\\s*\\(\\s*(['\"])(.*?)\\1")
        // Group 1 is the setter suffix such as UrlLow, and group 3 is the http or https URL
        // between matching quotes.
        private val videoSourcePattern = Regex("(?:html5player\\.)?setVideo([A-Za-z]+)\\s*\\(\\s*(['\"])(https?://.*?)\\2\\s*\\)")
        private val durationPattern = Regex("<span[^>]+class=[\"'][^\"']*duration[^\"']*[\"'][^>]*>\\s*([^<]+)", RegexOption.IGNORE_CASE)
        // Finds a 3 or 4 digit height followed by p between separators, e.g. /720p/ gives 720 and
        // _360p. gives 360.
        private val resolutionPattern = Regex("(?i)(?:_|/)(\\d{3,4})p(?:_|/|\\.|$)")
        private val defaultHeaders = mapOf(
            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/93.0.4577.82 Safari/537.36 Edg/93.0.961.52"
        )

        // Reads h:m:s, m:s or plain seconds, e.g. 1:02:03 is 3723 and 12:05 is 725. Non-numeric
        // parts are dropped before counting, so 1:x:3 is read as 1:3, which is 63; four or more
        // numeric parts give 0.
        fun parseDuration(value: String): Long {
            val digits = value.split(':').mapNotNull { it.trim().toLongOrNull() }
            return when (digits.size) {
                3 -> digits[0] * 3600L + digits[1] * 60L + digits[2]
                2 -> digits[0] * 60L + digits[1]
                1 -> digits[0]
                else -> 0L
            }
        }

        fun buildResult(videoId: String, url: String, html: String): ParseResult {
            val meta = MediaUtils.parseMetaTags(html)
            val title = titlePattern.find(html)?.groupValues?.get(2)
                ?: meta["og:title"]
                ?: ""
            val unescapedTitle = MediaUtils.unescape(title)
            val thumb = thumbPattern.find(html)?.groupValues?.get(2)
                ?: thumbFallbackPattern.find(html)?.groupValues?.get(2)
                ?: meta["og:image"]
                ?: ""
            // Uses the first meta value that yields positive seconds, read as an integer, a
            // truncated decimal or a clock string, then converts it to milliseconds; e.g. 125.7
            // gives 125000. If no meta value qualifies, the duration span is parsed instead, and 0
            // stands for unknown.
            val durationMillis = listOf(
                meta["duration"],
                meta["video:duration"],
                meta["og:video:duration"],
                meta["og:duration"]
            ).firstNotNullOfOrNull { candidate ->
                when {
                    candidate.isNullOrBlank() -> null
                    else -> {
                        candidate.trim().toLongOrNull()
                            ?: candidate.trim().toDoubleOrNull()?.toLong()
                            ?: parseDuration(candidate.trim())
                    }
                }?.takeIf { it > 0L }?.times(1000L)
            } ?: durationPattern.find(html)?.groupValues?.get(1)
                ?.trim()
                ?.let(::parseDuration)
                ?.takeIf { it > 0L }
                ?.times(1000L)
                ?: 0L

            val items = ArrayList<DownloadItem>()
            val seen = hashSetOf<String>()
            videoSourcePattern.findAll(html).forEach { match ->
                val qualityKey = match.groupValues[1].lowercase()
                // Only the UrlLow and UrlHigh setters produce items; every other setVideo call is
                // skipped.
                if (qualityKey != "urllow" && qualityKey != "urlhigh") return@forEach
                val mediaUrl = MediaUtils.unescape(match.groupValues[3])
                // seen.add rejects a URL that was already added, so a source repeated on the page
                // appears once.
                if (mediaUrl.isEmpty() || !seen.add(mediaUrl)) return@forEach
                val isHigh = qualityKey == "urlhigh"
                val resolutionValue = resolutionPattern.find(mediaUrl)?.groupValues?.get(1)?.toIntOrNull()
                // The resolution label comes from the URL height when present and otherwise from
                // the setter (High or Low). The id ends with the lowercased setter key.
                items.add(
                    DownloadItem(
                        id = "xvideos#$videoId#$qualityKey",
                        uploader = "",
                        uploaderId = null,
                        title = unescapedTitle,
                        site = "xvideos",
                        url = mediaUrl,
                        webpageUrl = "",
                        mimeType = MediaUtils.guessMimeType(mediaUrl) ?: "video/mp4",
                        quality = if (isHigh) "HD" else "SD",
                        resolution = if (resolutionValue != null && resolutionValue > 0) "${resolutionValue}p" else if (isHigh) "High" else "Low",
                        thumbLink = MediaUtils.unescape(thumb),
                        duration = durationMillis,
                        size = 0L,
                        approxFileSize = 0L,
                        postId = videoId
                    )
                )
            }
            // Items keep the order of the page; no sorting by resolution is done.
            if (items.isEmpty()) return MediaUtils.errorResult(url, "no_media_found")
            return ParseResult(videoId, url, 0, items, null)
        }
    }

    override fun sourceName(): String = "xvideos"

    override fun matches(url: String): Boolean {
        return urlPatterns.any { it.matcher(url).matches() }
    }

    override suspend fun extract(url: String): ParseResult {
        return try {
            val videoId = videoIdPattern.find(url)?.groupValues?.get(1)
                ?: videoIdFromUrlPattern.find(url)?.groupValues?.get(1)
            // This return inside try leaves extract immediately with the error result.
            if (videoId == null) return MediaUtils.errorResult(url, "unknown_video_id")
            val requestBuilder = Request.Builder()
            requestBuilder.url(url)
            // These headers are set before the shared map, and header() replaces an existing
            // value, so a same-named entry in headers would take precedence.
            requestBuilder.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8")
            requestBuilder.header("Accept-Language", "en-US,en;q=0.9")
            headers.forEach { (key, value) ->
                requestBuilder.header(key, value)
            }
            val request = requestBuilder.build()
            val response = client.value.newCall(request).execute()
            val html = MediaUtils.readBody(response.body, 10L)
            if (html.isEmpty()) {
                // The HTTP status is folded into the error code, e.g. body_empty_403.
                return MediaUtils.errorResult(url, "body_empty_${response.code}")
            }
            buildResult(videoId, url, html)
        } catch (error: Throwable) {
            val logMsg = "XvideosMediaParser parseURL $url error : $error"
            try { DebugLog.log(logMsg) } catch (_: Throwable) { println("DEBUG: $logMsg") }
            MediaUtils.errorResult(url, error.message ?: "unknown")
        }
    }

    override fun release() {
    }

    override fun onConfigChanged(enabled: Boolean) = Unit

    override fun defaults(): Map<String, Any> {
        return HashMap()
    }
}

/*
 * Extracts downloadable video entries from LinkedIn post pages. extract first expands lnkd.in
 * short links through resolveShortUrl, then takes a numeric id from either the post slug or an
 * activity URN. It downloads the page HTML with fetchBody and hands it to buildResult, which reads
 * the JSON array held in a video tag's data-sources attribute. buildResult combines each entry
 * with page metadata into a DownloadItem and orders the items by resolution. Failures come back as
 * MediaUtils.errorResult instead of an exception, except coroutine cancellation, which extract
 * rethrows.
 */
package unnamed

import java.net.URLDecoder
import java.util.regex.Pattern
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

class LinkedInMediaParser : MediaParser() {
    private val headers: Map<String, String> = defaultHeaders
    /**
     * The OkHttpClient is built on the first read of client.value, so constructing the parser does
     * not create it.
     */
    private val client: Lazy<OkHttpClient> = lazy(unnamed.ClientConfigSupplier(3))
    override fun sourceName(): String = "linkedin"
    override fun matches(url: String): Boolean {
        return LinkedInMediaParser.urlPatterns.any { it.matcher(url).matches() }
    }

    override suspend fun extract(url: String): ParseResult {
        return try {
            val resolvedUrl = LinkedInMediaParser.resolveShortUrl(url)
            // A post URL carries the id as the digits before a trailing four-character suffix,
            // e.g. linkedin.com/posts/some-topic-7123-ab1c gives 7123; otherwise the digits of an
            // activity URN are used.
            val videoId = LinkedInMediaParser.postIdPattern.find(resolvedUrl)?.groupValues?.get(1)
                ?: LinkedInMediaParser.activityIdPattern.find(resolvedUrl)?.groupValues?.get(1)
            if (videoId == null) MediaUtils.errorResult(url, "unknown_video_id") else {
                val html = fetchBody(resolvedUrl)
                if (html == null) MediaUtils.errorResult(url, "no_media_found") else LinkedInMediaParser.buildResult(resolvedUrl, videoId, html)
            }
        } catch (error: Throwable) {
            // Cancellation has to propagate so the calling coroutine stops; catching it here would
            // turn a cancel into an ordinary error result.
            if (error is CancellationException) throw error
            val logMsg = "LinkedInMediaParser parseURL $url error : $error"
            // If DebugLog itself throws, the message still reaches standard output.
            try { DebugLog.log(logMsg) } catch (_: Throwable) { println("DEBUG: $logMsg") }
            MediaUtils.errorResult(url, error.message ?: "unknown")
        }
    }

    /**
     * Tries the GET up to three times, counting an exception or an empty body as a failed attempt.
     * It waits 800 ms after the first failure and 1600 ms after the second, and returns null after
     * the third without waiting.
     */
    suspend fun fetchBody(url: String): String? {
        repeat(3) { attempt ->
            val html = try {
                val request = Request.Builder().apply {
                    url(url)
                    headers.forEach { header(it.key, it.value) }
                }.build()
                val response = client.value.newCall(request).execute()
                MediaUtils.readBody(response.body, 30L).takeIf { it.isNotEmpty() }
            } catch (error: Throwable) {
                val logMsg = "LinkedInMediaParser fetchBody $url error : $error"
                try { DebugLog.log(logMsg) } catch (_: Throwable) { println("DEBUG: $logMsg") }
                null
            }
            // Because repeat is inline, this return leaves fetchBody directly from inside the
            // loop.
            if (html != null) return html
            if (attempt < 2) delay(800L * (attempt + 1))
        }
        return null
    }

    override fun release() = Unit

    override fun onConfigChanged(enabled: Boolean) = Unit

    override fun defaults(): Map<String, Any> {
        return hashMapOf()
    }

    public companion object {
        /**
         * matches accepts post, feed update and lnkd.in short URLs, each tested case-insensitively
         * against the whole string.
         */
        private val urlPatterns: ArrayList<Pattern> = arrayListOf(
            Pattern.compile("(?i)https?://([a-zA-Z0-9-]+\\.)?linkedin\\.com/posts/.*"),
            Pattern.compile("(?i)https?://([a-zA-Z0-9-]+\\.)?linkedin\\.com/feed/update/.*"),
            Pattern.compile("(?i)https?://(www\\.)?lnkd\\.in/.+")
        )
        /**
         * Same expression as the third urlPatterns entry; resolveShortUrl uses it to decide
         * whether to follow redirects at all.
         */
        private val shortUrlPattern: Pattern = Pattern.compile("(?i)https?://(www\\.)?lnkd\\.in/.+")
        private val postIdPattern = Regex("(?i)linkedin\\.com/posts/[^/?#]+-(\\d+)-\\w{4}")
        private val activityIdPattern = Regex("(?i)urn:li:activity:(\\d+)")
        /**
         * Captures the data-sources attribute of the first video tag; the value is entity-encoded
         * JSON that buildResult decodes.
         */
        private val videoSourcesPattern = Regex("(?is)<video\\b[^>]*\\bdata-sources=\"([^\"]+)\"")
        /**
         * Matches only an author object whose name field appears before that object's first
         * closing brace.
         */
        private val authorNamePattern = Regex("(?is)\"author\"\\s*:\\s*\\{[^}]*\"name\"\\s*:\\s*\"([^\"]+)\"")
        private val heightPattern = Regex("(\\d+)p")
        private val defaultHeaders = mapOf(
            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/93.0.4577.82 Safari/537.36 Edg/93.0.961.52",
            "Accept" to "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8",
            "Accept-Language" to "en-US,en;q=0.9"
        )

        /**
         * Returns the input unchanged for non-short URLs and whenever resolution fails or throws.
         * For a short link the redirect lookup is tried twice; an activity URN in the URL-decoded
         * target is rebuilt into a feed update URL, otherwise the raw target is cut at its query
         * or fragment.
         */
        fun resolveShortUrl(url: String): String {
            return try {
                // resolve lnkd.in short links to canonical linkedin URLs
                if (shortUrlPattern.matcher(url).matches()) {
                    val first = RedirectResolver.resolve(url) ?: RedirectResolver.resolve(url) ?: return url
                    // Decoding exposes percent-encoded URNs such as urn%3Ali%3Aactivity%3A123 to
                    // activityIdPattern; on a malformed escape the raw target is searched instead.
                    val decoded = try { URLDecoder.decode(first, "UTF-8") } catch (_: Throwable) { first }
                    var resolved: String? = null
                    // look for activity id pattern from the URN
                    val activity = activityIdPattern.find(decoded)?.groupValues?.get(1)
                    if (activity != null) {
                        resolved = "https://www.linkedin.com/feed/update/urn:li:activity:$activity"
                    }
                    if (resolved == null) {
                        val q = first.indexOf('?')
                        val h = first.indexOf('#')
                        resolved = when {
                            q >= 0 && h >= 0 -> first.substring(0, minOf(q, h))
                            q >= 0 -> first.substring(0, q)
                            h >= 0 -> first.substring(0, h)
                            else -> first
                        }
                    }
                    val logMsg = "LinkedInMediaParser resolved short $url -> $resolved"
                    try { DebugLog.log(logMsg) } catch (_: Throwable) { println("DEBUG: $logMsg") }
                    return resolved
                }
                url
            } catch (e: Throwable) {
                val logMsg = "LinkedInMediaParser resolve short failed for $url : $e"
                try { DebugLog.log(logMsg) } catch (_: Throwable) { println("DEBUG: $logMsg") }
                url
            }
        }

        /**
         * Returns an error result when the attribute is missing, its JSON does not parse, or no
         * entry has a new non-empty src.
         */
        fun buildResult(url: String, videoId: String, html: String): ParseResult {
            val source = videoSourcesPattern.find(html)?.groupValues?.get(1)
                ?: return MediaUtils.errorResult(url, "no_media_found")
            // After unescape, both named and numeric quote entities are turned into plain quotes
            // so JSONArray can parse the attribute value.
            val sourcesJson = source
                .let(MediaUtils::unescape)
                .replace("&quot;", "\"")
                .replace("&#34;", "\"")
            val sources = runCatching { JSONArray(sourcesJson) }.getOrElse { return MediaUtils.errorResult(url, "no_media_found") }
            val meta = MediaUtils.parseMetaTags(html)
            val title = meta["og:title"] ?: meta["twitter:title"] ?: ""
            val description = meta["og:description"] ?: meta["twitter:description"] ?: ""
            val thumb = MediaUtils.unescape(meta["og:image"] ?: meta["twitter:image"] ?: "")
            val author = authorNamePattern.find(html)?.groupValues?.get(1)?.let(MediaUtils::unescape) ?: ""
            val items = ArrayList<DownloadItem>()
            val seen = hashSetOf<String>()
            for (i in 0 until sources.length()) {
                val obj = sources.optJSONObject(i) ?: continue
                val videoUrl = MediaUtils.unescape(obj.optString("src", ""))
                // seen.add returns false for a src that was already taken, so duplicate sources
                // are dropped.
                if (videoUrl.isEmpty() || !seen.add(videoUrl)) continue
                val bitrate = obj.optLong("data-bitrate", 0L)
                // Height comes only from a 720p, 640p or 360p marker in the URL, tested in that
                // order.
                val height = when {
                    videoUrl.contains("720p", ignoreCase = true) -> 720
                    videoUrl.contains("640p", ignoreCase = true) -> 640
                    videoUrl.contains("360p", ignoreCase = true) -> 360
                    else -> 0
                }
                // Without a height the bitrate decides the labels: 2500000 gives HD and 2500kbps,
                // while no bitrate gives SD and Best. An empty title falls back to the
                // description.
                items.add(
                    DownloadItem(
                        id = "linkedin#$videoId#$i",
                        uploader = author,
                        uploaderId = null,
                        title = if (title.isEmpty()) description else title,
                        site = "linkedin",
                        url = videoUrl,
                        webpageUrl = "",
                        mimeType = obj.optString("type", "").ifEmpty { MediaUtils.guessMimeType(videoUrl) ?: "video/mp4" },
                        quality = if (height > 0) MediaUtils.qualityLabel(height) else if (bitrate > 2_000_000L) "HD" else "SD",
                        resolution = if (height > 0) "${height}p" else if (bitrate > 0L) "${bitrate / 1000L}kbps" else "Best",
                        thumbLink = thumb,
                        duration = 0L,
                        size = 0L,
                        approxFileSize = 0L,
                        postId = videoId
                    )
                )
            }
            if (items.isEmpty()) return MediaUtils.errorResult(url, "no_media_found")
            // Sorts by the digits in resolution, so 720p ranks above 360p, but a label like
            // 2500kbps counts as 2500 and ranks above any height, while Best counts as 0.
            if (items.size > 1) items.sortByDescending { it.resolution.filter(Char::isDigit).toIntOrNull() ?: 0 }
            return ParseResult(videoId, url, 0, items, null)
        }
    }
}

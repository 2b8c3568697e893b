/*
 * Turns a URL into a ParseResult of DownloadItems. A URL with a recognised media type becomes one
 * item without any request; otherwise the page is fetched with a desktop user agent and searched.
 * separateStreams from a subclass wins when it returns anything. Otherwise the meta video URL and
 * every media address in the unescaped markup are collected, deduplicated and sorted by height.
 * Every failure, thrown or empty, becomes MediaUtils.errorResult rather than an exception.
 */
package unnamed

import okhttp3.Request

/**
 * The fallback for links no site parser matches: a direct media file, else the media the page
 * itself names (og:video tags, media file addresses in its markup and data).
 */
open class GenericExtractor : MediaParser() {
    /**
     * Built on first use, so matches alone never creates it.
     */
    private val client by lazy { ClientFactory.build(false) }

    override fun sourceName(): String = "generic"

    override fun matches(url: String): Boolean = MediaUtils.guessMimeType(url) != null

    override suspend fun extract(url: String): ParseResult {
        return try {
            val postId = url.substringBefore('?').trimEnd('/').substringAfterLast('/')
            if (MediaUtils.guessMimeType(url) != null) {
                // A direct file becomes item 0, titled by postId without its extension, e.g. clip.
                return ParseResult(postId, url, 0, listOf(item(url, postId, 0, postId.substringBeforeLast('.'), "", "", 0)), null)
            }
            val request = Request.Builder().url(url).header("User-Agent", USER_AGENT).build()
            val response = client.newCall(request).execute()
            val html = MediaUtils.readBody(response.body, 10L)
            // The status code is kept in the error, e.g. body_empty_403.
            if (html.isEmpty()) return MediaUtils.errorResult(url, "body_empty_${response.code}")
            val meta = MediaUtils.parseMetaTags(html)
            val title = meta["og:title"] ?: meta["twitter:title"] ?: ""
            val thumb = meta["og:image"] ?: meta["twitter:image"] ?: ""
            separateStreams(html, postId, title, thumb, url).let { if (it.isNotEmpty()) return ParseResult(postId, url, 0, it, null) }
            val items = ArrayList<DownloadItem>()
            val seen = HashSet<String>()
            val metaVideo = meta["og:video:secure_url"] ?: meta["og:video"] ?: meta["twitter:player:stream"]
            val metaHeight = (meta["og:video:height"] ?: meta["twitter:player:height"])?.toIntOrNull() ?: 0
            // The meta video URL, when present, comes first, so it gets index 0 and the meta
            // height.
            val candidates = listOfNotNull(metaVideo) + mediaUrlPattern.findAll(MediaUtils.unescape(html)).map { it.value }
            for (mediaUrl in candidates) {
                // && binds tighter than ||: a candidate is skipped when it has no media type and
                // is not the meta URL, or when it was already seen; skipped unrecognised ones are
                // never added to seen.
                if (MediaUtils.guessMimeType(mediaUrl) == null && mediaUrl != metaVideo || !seen.add(mediaUrl)) continue
                val height = if (mediaUrl == metaVideo && metaHeight > 0) metaHeight
                else heightPattern.find(mediaUrl)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                items.add(item(mediaUrl, postId, items.size, title, thumb, url, height))
            }
            if (items.isEmpty()) return MediaUtils.errorResult(url, "no_media_found")
            // Digits of resolution decide, e.g. 1080p sorts before 720p and Best counts as 0 and
            // goes last; ties keep page order.
            items.sortByDescending { it.resolution.filter(Char::isDigit).toIntOrNull() ?: 0 }
            ParseResult(postId, url, 0, items, null)
        } catch (t: Throwable) {
            DebugLog.log("${sourceName()} parseURL $url error : $t")
            MediaUtils.errorResult(url, t.message ?: "unknown")
        }
    }

    /** Items whose video and audio are separate streams (fileName, altFileName) the page names; none here. */
    protected open fun separateStreams(html: String, postId: String, title: String, thumb: String, page: String): List<DownloadItem> = emptyList()

    protected fun item(mediaUrl: String, postId: String, index: Int, title: String, thumb: String, page: String, height: Int) =
        DownloadItem(
            id = "${sourceName()}#$postId#$index",
            title = title,
            site = sourceName(),
            url = mediaUrl,
            webpageUrl = page,
            mimeType = MediaUtils.guessMimeType(mediaUrl) ?: "video/mp4",
            quality = if (height > 0) MediaUtils.qualityLabel(height) else "HD",
            resolution = if (height > 0) "${height}p" else "Best",
            thumbLink = thumb,
            postId = postId
        )

    companion object {
        // Desktop browser user agent sent with each page request.
        const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/93.0.4577.82 Safari/537.36 Edg/93.0.961.52"
        // An http or https address ending in .mp4, .m3u8 or .webm with an optional query; quotes,
        // whitespace, angle brackets and backslashes end it, and the lazy match stops at the first
        // such extension.
        private val mediaUrlPattern = Regex("https?://[^\"'\\s<>\\\\]+?\\.(?:mp4|m3u8|webm)(?:\\?[^\"'\\s<>\\\\]*)?")
        // The underscore alternative is needed because \b does not fall between _ and a digit; it
        // matches 3 or 4 digits then p, in either case.
        private val heightPattern = Regex("(?i)(?:\\b|_)(\\d{3,4})p\\b")
    }
}

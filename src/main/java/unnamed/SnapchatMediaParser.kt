/*
 * Turns Snapchat Spotlight page URLs into downloadable video entries. extract fetches the page
 * HTML with browser-like headers and takes the media ID from the URL, or else from the HTML. It
 * then looks for the matching story in the page's embedded JSON and builds one DownloadItem per
 * distinct media URL. If no story matches, or the story yields no formats, it falls back to Open
 * Graph and Twitter meta tags for a single item. Failures are logged through DebugLog, or to
 * stdout if that throws, and come back as error results instead of exceptions.
 */
package unnamed

import java.util.regex.Pattern

import okhttp3.Request
import unnamed.MediaUtils.errorResult
import unnamed.MediaUtils.extractSection
import unnamed.MediaUtils.guessMimeType
import unnamed.MediaUtils.parseMetaTags
import unnamed.MediaUtils.qualityLabel
import unnamed.MediaUtils.readBody
import unnamed.MediaUtils.unescape
import org.json.JSONObject

class SnapchatMediaParser : MediaParser() {
    private val headers: Map<String, String> = HEADERS
    /**
     * Built lazily on the first fetch, so creating a parser does not build a client.
     */
    private val client by lazy { ClientFactory.build(false) }

    override fun defaults(): Map<String, Any> {
        return HashMap()
    }

    override fun onConfigChanged(enabled: Boolean) {}

    override fun sourceName(): String {
        return "snapchat"
    }

    /**
     * matches() needs the whole URL to fit one of the patterns, not just a substring of it.
     */
    override fun matches(url: String): Boolean {
        return SPOTLIGHT_PATTERNS.any { it.matcher(url).matches() }
    }

    override suspend fun extract(url: String): ParseResult {
        return try {
            // A null body, from a failed request or an empty response, ends here as no_media_found
            // before any ID parsing.
            val html = fetchBody(url) ?: return errorResult(url, "no_media_found")

            // URLs without a spotlight/<id> segment give no match and fall through to searching
            // the HTML. For example, snapchat.com/@someuser/spotlight/AbC_1?x gives AbC_1, because
            // the character class stops at '?'.
            var mediaId = SPOTLIGHT_PATTERN.find(url)?.groupValues?.get(1)
            if (mediaId == null) {
                mediaId = SPOTLIGHT_PATTERN.find(html)?.groupValues?.get(1)
            }
            if (mediaId == null) {
                return errorResult(url, "unknown_video_id")
            }

            val nextData = extractNextData(html)
            val story = nextData?.let { findStoryBySnapId(mediaId, it) }
            // A story result is used only when its formats list is non-empty; otherwise the page's
            // meta tags get a chance.
            if (story != null) {
                val storyResult = parseStory(url, mediaId, story)
                if (storyResult.formats.isNotEmpty()) {
                    storyResult
                } else {
                    parseOpenGraph(url, mediaId, html)
                }
            } else {
                parseOpenGraph(url, mediaId, html)
            }
        } catch (e: Throwable) {
            val message = "SnapchatMediaParser parseURL $url error : $e"
            // If DebugLog itself throws, the message goes to stdout, so a report never raises a
            // second exception.
            try {
                DebugLog.log(message)
            } catch (ignored: Throwable) {
                println("DEBUG: $message")
            }
            // Any throwable, including JSON errors, becomes an error result carrying the exception
            // message, or "unknown" when it has none.
            errorResult(url, e.message ?: "unknown")
        }
    }

    override fun release() {}

    /**
     * Returns the body text, or null when the request throws or the body read gives an empty
     * string.
     */
    private fun fetchBody(url: String): String? {
        try {
            val request = Request.Builder()
                .url(url)
                .apply { headers.forEach { (key, value) -> header(key, value) } }
                .build()
            val response = client.newCall(request).execute()
            val body = readBody(response.body, 10).takeIf { it.isNotEmpty() }
            if (body != null) {
                return body
            }
        } catch (e: Throwable) {
            val message = "SnapchatMediaParser fetchBody $url error : $e"
            try {
                DebugLog.log(message)
            } catch (ignored: Throwable) {
                println("DEBUG: $message")
            }
        }
        return null
    }

    companion object {
        private val HEADERS = mapOf(
            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/93.0.4577.82 Safari/537.36 Edg/93.0.961.52",
            "Accept" to "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8",
            "Accept-Language" to "en-US,en;q=0.9"
        )

        private val SPOTLIGHT_PATTERNS = arrayListOf(
            Pattern.compile("(?i)https?://([a-zA-Z0-9-]+\\.)?snapchat\\.com/spotlight/.*"),
            Pattern.compile("(?i)https?://([a-zA-Z0-9-]+\\.)?snapchat\\.com/@[^/]+/spotlight/.*"),
            Pattern.compile("(?i)https?://t\\.snapchat\\.com/.*")
        )

        private val PROFILE_PATTERN = Regex("(?i)snapchat\\.com/@([^/?#]+)")
        private val SPOTLIGHT_PATTERN = Regex("(?i)snapchat\\.com/(?:@[^/]+/)?spotlight/([A-Za-z0-9_-]+)")

        /**
         * Walks props.pageProps.spotlightFeed.spotlightStories and returns the whole feed item,
         * not only its story, whose story ID or any snap ID equals mediaId. A missing level
         * anywhere returns null.
         */
        private fun findStoryBySnapId(mediaId: String, root: JSONObject): JSONObject? {
            val props = root.optJSONObject("props") ?: return null
            val pageProps = props.optJSONObject("pageProps") ?: return null
            val feed = pageProps.optJSONObject("spotlightFeed") ?: return null
            val spotlightStories = feed.optJSONArray("spotlightStories") ?: return null

            for (i in 0 until spotlightStories.length()) {
                val item = spotlightStories.optJSONObject(i) ?: continue
                val story = item.optJSONObject("story") ?: continue
                // storyId may be an object with a value field or a plain string; the object form
                // is tried first, and empty strings count as absent.
                val storyId = story.optJSONObject("storyId")?.optString("value")?.takeIf { it.isNotEmpty() }
                    ?: story.optString("storyId").takeIf { it.isNotEmpty() }
                // A null storyId never equals the non-null mediaId, so that story's snapList is
                // still searched.
                if (storyId == mediaId) {
                    return item
                }

                val snapList = story.optJSONArray("snapList") ?: continue
                for (j in 0 until snapList.length()) {
                    val snap = snapList.optJSONObject(j) ?: continue
                    if (snap.optJSONObject("snapId")?.optString("value") == mediaId) {
                        return item
                    }
                }
            }
            return null
        }

        /**
         * Takes the feed item returned by findStoryBySnapId. Missing story, metadata or
         * videoMetadata objects become empty ones, so each lookup below falls back to its default
         * instead of failing.
         */
        private fun parseStory(url: String, mediaId: String, root: JSONObject): ParseResult {
            val story = root.optJSONObject("story") ?: JSONObject()
            val metadata = root.optJSONObject("metadata") ?: JSONObject()
            val videoMetadata = metadata.optJSONObject("videoMetadata") ?: JSONObject()

            // Caption prefers videoMetadata.name, then metadata.description, then
            // videoMetadata.description. The description value is used as the title only when
            // caption is empty.
            var caption = videoMetadata.optString("name", "").ifEmpty { metadata.optString("description", "") }.ifEmpty { videoMetadata.optString("description", "") }
            val description = videoMetadata.optString("description", "").ifEmpty { metadata.optString("description", "") }

            val creator = videoMetadata.optJSONObject("creator")
            val creatorPerson = creator?.optJSONObject("personCreator")
            // Author is the creator's username, else their name; a missing personCreator gives
            // empty strings for both author and authorUrl.
            val author = creatorPerson?.let { it.optString("username", "").ifEmpty { it.optString("name", "") } } ?: ""
            val authorUrl = creatorPerson?.optString("url", "") ?: ""

            // Thumbnail comes from videoMetadata.thumbnailUrl first, then from the story's
            // thumbnailUrl.value object.
            var thumbnail = normalizeMediaUrl(videoMetadata.optString("thumbnailUrl", ""))
            if (thumbnail.isEmpty()) {
                thumbnail = normalizeMediaUrl(story.optJSONObject("thumbnailUrl")?.optString("value", "") ?: "")
            }

            var durationMs = 0L
            // durationMs may arrive as a number or a numeric string; anything else, or a parse
            // failure, leaves 0. For example, "15300" gives 15300 and 12.9 truncates to 12.
            if (videoMetadata.has("durationMs") && !videoMetadata.isNull("durationMs")) {
                try {
                    val durationValue = videoMetadata.get("durationMs")
                    durationMs = when (durationValue) {
                        is Number -> durationValue.toLong()
                        is String -> durationValue.toLongOrNull() ?: 0L
                        else -> 0L
                    }
                } catch (ignored: Throwable) {
                }
            }

            val height = videoMetadata.optInt("height", 0)
            val width = videoMetadata.optInt("width", 0)
            val items = ArrayList<DownloadItem>()
            // Dedupes by normalized URL, so the same file listed both as contentUrl and as a
            // snap's mediaUrl yields one item.
            val seenUrls = HashSet<String>()

            fun addMedia(rawUrl: String, suffix: String) {
                val mediaUrl = normalizeMediaUrl(rawUrl)
                if (mediaUrl.isEmpty() || !seenUrls.add(mediaUrl)) return

                // The sort key uses height when known, else width, else Best. For example, height
                // 1920 gives "1920p", and height 0 with width 1080 gives "1080w".
                val sortOrder = if (height > 0) {
                    "${height}p"
                } else if (width > 0) {
                    "${width}w"
                } else {
                    "Best"
                }
                val quality = if (height > 0) qualityLabel(height) else "HD"
                // The suffix keeps item IDs distinct within one result: "content" for the
                // top-level URL and "snapN" for the snap at index N, counting skipped entries.
                val itemId = "snapchat#$mediaId#$suffix"
                items.add(
                    DownloadItem(
                        itemId,
                        author,
                        authorUrl,
                        if (caption.isNotEmpty()) caption else description,
                        "snapchat",
                        mediaUrl,
                        "",
                        guessMimeType(mediaUrl) ?: "video/mp4",
                        quality,
                        sortOrder,
                        thumbnail,
                        durationMs,
                        0,
                        0,
                        mediaId,
                    )
                )
            }

            // The top-level contentUrl is added first, so its item precedes any snap items.
            addMedia(videoMetadata.optString("contentUrl", ""), "content")

            val snapList = story.optJSONArray("snapList")
            if (snapList != null) {
                for (i in 0 until snapList.length()) {
                    val snap = snapList.optJSONObject(i) ?: continue
                    val snapUrls = snap.optJSONObject("snapUrls") ?: continue
                    addMedia(snapUrls.optString("mediaUrl", ""), "snap$i")
                    // The first snap preview fills the thumbnail only when both earlier sources
                    // were empty; later snaps never overwrite it.
                    if (thumbnail.isEmpty()) {
                        thumbnail = normalizeMediaUrl(snapUrls.optJSONObject("mediaPreviewUrl")?.optString("value", "") ?: "")
                    }
                }
            }

            if (items.isEmpty()) {
                val message = "SnapchatMediaParser $mediaId no media urls found"
                try {
                    DebugLog.log(message)
                } catch (ignored: Throwable) {
                    println("DEBUG: $message")
                }
                return errorResult(url, "no_media_found")
            }

            // Items added before a snap preview set the thumbnail got an empty thumbLink; this
            // back-fills them with the final thumbnail.
            if (thumbnail.isNotEmpty()) {
                items.forEach { item ->
                    if (item.thumbLink.isEmpty()) {
                        item.thumbLink = thumbnail
                    }
                }
            }

            System.currentTimeMillis()
            return ParseResult(mediaId, url, 0, items, null)
        }

        /**
         * Builds exactly one item from meta tags, taking the video URL from og:video:secure_url,
         * then og:video, then twitter:player:stream. With no URL it returns no_media_found.
         */
        private fun parseOpenGraph(url: String, mediaId: String, html: String): ParseResult {
            val meta = parseMetaTags(html)
            val videoUrl = normalizeMediaUrl(
                meta["og:video:secure_url"]
                    ?: meta["og:video"]
                    ?: meta["twitter:player:stream"]
                    ?: ""
            )
            if (videoUrl.isEmpty()) {
                val message = "SnapchatMediaParser $mediaId no og:video found"
                try {
                    DebugLog.log(message)
                } catch (ignored: Throwable) {
                    println("DEBUG: $message")
                }
                return errorResult(url, "no_media_found")
            }

            // A missing or non-numeric height such as "auto" becomes 0, which gives quality "HD"
            // and sort key "Best".
            val height = (meta["og:video:height"] ?: meta["twitter:player:height"])
                ?.toIntOrNull()
                ?: 0
            // The title prefers og:description, then twitter:description, then og:title,
            // HTML-unescaped.
            val title = unescape(
                (meta["og:description"]
                    ?: meta["twitter:description"]
                    ?: meta["og:title"]
                    ?: "")
            )
            val thumbnail = normalizeMediaUrl(meta["og:image"] ?: meta["twitter:image"] ?: "")
            // The author is read from the page URL itself, so links without an @user segment give
            // an empty author.
            val author = PROFILE_PATTERN.find(url)?.groupValues?.get(1) ?: ""
            val itemId = "snapchat#$mediaId#og"
            val items = arrayListOf(
                DownloadItem(
                    itemId,
                    author,
                    null,
                    title,
                    "snapchat",
                    videoUrl,
                    "",
                    meta["og:video:type"] ?: "video/mp4",
                    if (height > 0) qualityLabel(height) else "HD",
                    if (height > 0) "${height}p" else "Best",
                    thumbnail,
                    0,
                    0,
                    0,
                    mediaId,
                )
            )
            System.currentTimeMillis()
            return ParseResult(mediaId, url, 0, items, null)
        }

        /**
         * Tries three sources in order: a section marked id="__NEXT_DATA__", then any section
         * marked __NEXT_DATA__, then every application/json script block. If a marked section is
         * found but is not valid JSON, null is returned at once and later sources are skipped.
         */
        private fun extractNextData(html: String): JSONObject? {
            extractSection(html, "id=\"__NEXT_DATA__\"")?.let { content ->
                return try {
                    JSONObject(content)
                } catch (e: Throwable) {
                    null
                }
            }

            extractSection(html, "__NEXT_DATA__")?.let { content ->
                return try {
                    JSONObject(content)
                } catch (ignored: Throwable) {
                    null
                }
            }

            // The .{2,200} lets 2 to 200 characters of other attributes sit between "script" and
            // the type attribute.
            val scriptStart = Pattern.compile("<\\s*script.{2,200}\\s+type\\s*=\\s*\"application/json\"\\s*>")
            val scriptEnd = Pattern.compile("</\\s*script\\s*>")
            val contents = ArrayList<JSONObject>()

            val startMatcher = scriptStart.matcher(html)
            while (startMatcher.find()) {
                val contentStart = startMatcher.end()
                // A fresh end matcher for each start finds the first closing script tag after this
                // block's opening tag.
                val endMatcher = scriptEnd.matcher(html)
                if (endMatcher.find(contentStart)) {
                    try {
                        val content = html.substring(contentStart, endMatcher.start())
                        // Blocks that fail to parse are logged and skipped, so one bad block does
                        // not stop the scan.
                        JSONObject(content).let(contents::add)
                    } catch (e: Throwable) {
                        val message = "parseJavascriptData err $e"
                        try {
                            DebugLog.log(message)
                        } catch (ignored: Throwable) {
                            println("DEBUG: $message")
                        }
                    }
                }
            }

            // Returns the first parsed block with a top-level props key, which is the root
            // findStoryBySnapId expects.
            for (content in contents) {
                if (content.has("props")) {
                    return content
                }
            }
            return null
        }

        private fun normalizeMediaUrl(url: String): String {
            if (url.isEmpty()) return ""
            val normalized = unescape(url).trim()
                .replace("\\u0026", "&")
                .replace("\\/", "/")
            return if (normalized.startsWith("//")) "https:$normalized" else normalized
        }
    }
}

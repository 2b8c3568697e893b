/*
 * Turns xnxx-family page URLs into downloadable video variants. matches tests the whole URL
 * against the host pattern. extract takes a video id from the URL, fetches the page with
 * browser-like headers through the lazily built client, and hands the HTML to buildMedia.
 * buildMedia reads the player setter calls and meta tags to build SD and HD DownloadItems. Every
 * failure, including thrown exceptions, comes back as an error ParseResult instead of propagating.
 */
package unnamed

import java.util.regex.Pattern
import okhttp3.Request

class XnxxMediaParser : MediaParser() {

    override fun sourceName(): String = "xnxx"

    override fun defaults(): Map<String, Any> = HashMap()

    /**
     * This is an instance reference to the companion's headers, which are added after the two
     * fixed Accept headers.
     */
    val headers: Map<String, String> = requestHeaders

    /**
     * The client is built on first use by ClientConfigSupplier(19) and then reused for every
     * request.
     */
    val client by lazy(
        ClientConfigSupplier(19)
    )

    override fun matches(url: String): Boolean {
        // matches() needs the pattern to cover the entire string, which the trailing /.* in the
        // pattern allows.
        return urlPatterns.any { it.matcher(url).matches() }
    }

    override suspend fun extract(url: String): ParseResult {
        return try {

            // For example, ".../video-abc12/title" yields abc12. The fallback pattern also
            // requires the host. When neither pattern matches, extract returns unknown_video_id
            // before any network call.
            val videoId =
                videoIdRegex.find(url)?.groupValues?.get(1)
                    ?: videoIdFallbackRegex.find(url)?.groupValues?.get(1)
                    ?: return MediaUtils.errorResult(url, "unknown_video_id")

            val request = Request.Builder().apply {
                this.url(url)
                addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8")
                addHeader("Accept-Language", "en-US,en;q=0.9")
                headers.forEach { (key, value) ->
                    addHeader(key, value)
                }
            }.build()

            // The call is synchronous, and its response body is read right away.
            val response = client.newCall(request).execute()
            val html = MediaUtils.readBody(response.body, 10L)
            if (html.isEmpty()) {
                // The error is tagged with the HTTP status, for example body_empty_403.
                return MediaUtils.errorResult(url, "body_empty_${response.code}")
            }

            val result = buildMedia(videoId, url, html)
            System.currentTimeMillis()
            result

        } catch (t: Throwable) {
            val msg = "XnxxMediaParser parseURL $url error : $t"
            // Logging is guarded separately, so a failing logger falls back to stdout and the
            // error result is still returned.
            try {
                DebugLog.log(msg)
            } catch (e: Throwable) {
                println("DEBUG: $msg")
            }
            // A throwable without a message gives the reason "unknown".
            return MediaUtils.errorResult(url, t.message ?: "unknown")
        }
    }


    override fun release() {

    }

    override fun onConfigChanged(enabled: Boolean) {
    }

    companion object {

        /**
         * A desktop browser User-Agent is sent with every page request.
         */
        val requestHeaders: Map<String, String> = mapOf(
            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/93.0.4577.82 Safari/537.36 Edg/93.0.961.52"
        )

        val urlPatterns = arrayListOf(
            Pattern.compile(
                "(?i)https?://([a-zA-Z0-9-]+\\.)?(?:xnxxvideos|xnxx-arabic|xnxx-ru|xnxx3?|txnhh)\\.(?:com|net|tv|es|gold|me)/.*"
            )
        )


        val videoIdRegex = Regex(
            "(?i)/(?:video-?|embedframe/)([0-9a-z]+)"
        )

        val videoIdFallbackRegex = Regex(
            "(?i)(?:xnxxvideos|xnxx-arabic|xnxx-ru|xnxx3?|txnhh)\\.(?:com|net|tv|es|gold|me)/(?:video-?|embedframe/)([0-9a-z]+)"
        )


        /**
         * The back-reference \1 makes the closing quote match the opening one, and group 2 holds
         * the text, matched non-greedily.
         */
        val titleRegex = Regex(
            "(?:html5player\\.)?setVideoTitle\\s*\\(\\s*(['\"])(.*?)\\1"
        )

        val thumbRegex169 = Regex(
            "(?:html5player\\.)?setThumbUrl169\\s*\\(\\s*(['\"])(.*?)\\1"
        )

        val thumbRegex = Regex(
            "(?:html5player\\.)?setThumbUrl\\s*\\(\\s*(['\"])(.*?)\\1"
        )

        /**
         * Group 1 is the setter suffix (UrlHigh in setVideoUrlHigh), and group 2 is the quote.
         * Group 3 is the URL, which must start with http or https and end at the matching quote
         * and a closing parenthesis.
         */
        val videoSourceRegex = Regex(
            "(?:html5player\\.)?setVideo([A-Za-z]+)\\s*\\(\\s*(['\"])(https?://.*?)\\2\\s*\\)"
        )

        fun buildMedia(
            videoId: String,
            pageUrl: String,
            html: String
        ): ParseResult {

            val meta = MediaUtils.parseMetaTags(html)

            // The title falls back from the player setter to og:title and then to an empty string.
            val title =
                titleRegex.find(html)?.groupValues?.get(2)
                    ?: meta["og:title"]
                    ?: ""

            val safeTitle = MediaUtils.unescape(title)


            // The 16:9 thumbnail is preferred, then the plain thumbnail, then og:image.
            val thumb =
                thumbRegex169.find(html)?.groupValues?.get(2)
                    ?: thumbRegex.find(html)?.groupValues?.get(2)
                    ?: meta["og:image"]
                    ?: ""


            // The duration meta is read as seconds. For example, "125" becomes 125000 ms, and a
            // missing or non-numeric value becomes 0.
            val durationMs =
                ((meta["duration"])?.let {
                    it.toLongOrNull()
                } ?: 0L) * 1000L

            val items = ArrayList<DownloadItem>()
            val seen = HashSet<String>()

            val matches = videoSourceRegex.findAll(html).iterator()

            while (matches.hasNext()) {

                val m = matches.next()

                val qualityKey =
                    m.groupValues[1].lowercase()

                val url =
                    MediaUtils.unescape(
                        m.groupValues[3]
                    )

                // The suffix is lowercased before this check, so only UrlLow and UrlHigh sources
                // are kept in any letter case.
                if (qualityKey != "urllow" &&
                    qualityKey != "urlhigh"
                ) continue

                if (url.isEmpty()) continue

                // A URL that has already been seen is dropped, so identical low and high URLs
                // produce a single item.
                if (!seen.add(url)) continue

                val label =
                    if (qualityKey == "urlhigh")
                        "HD"
                    else
                        "SD"

                // The id joins the site, video id and quality key, for example xnxx#abc12#urlhigh,
                // so the two variants get distinct ids.
                items += DownloadItem(
                    id = "xnxx#${videoId}#$qualityKey",
                    postId = videoId,
                    title = safeTitle,
                    site = "xnxx",
                    url = url,
                    quality = label,
                    mimeType = MediaUtils.guessMimeType(url)
                        ?: "video/mp4",
                    thumbLink =
                        MediaUtils.unescape(thumb),
                    duration =
                        durationMs,
                    path = "",
                    fileName = ""
                )
            }

            // A page without any usable low or high source gives no_media_found rather than an
            // empty result.
            if (items.isEmpty()) return MediaUtils.errorResult(pageUrl, "no_media_found")
            System.currentTimeMillis()
            return ParseResult(videoId, pageUrl, 0, items, null)
        }
    }
}

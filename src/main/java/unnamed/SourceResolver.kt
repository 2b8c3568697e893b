/*
 * Matches URLs against a fixed, ordered list of site parsers, with a GenericExtractor as the
 * catch-all, and caches the parse result per URL string. isSupported and findExtractorName first
 * check that UrlBuilder accepts the URL, then scan the list in order. isEnabled gates a source by
 * SourceAvailability and a remote JSON map of disabled sources. resolveSource fills the cache and
 * returns the cached entry.
 */
package unnamed

import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

object SourceResolver {
    /**
     * Order matters: the first parser whose matches returns true is the one findExtractorName
     * reports, and it is the first that resolveSource tries.
     */
    val extractors = listOf(
        TikTokParser(), VimeoParser(), TelegramParser(), PinterestParser(), TwitchParser(),
        DailymotionParser(), CapCutParser(), XvideosMediaParser(), LikeeParser(), MojParser(),
        XnxxMediaParser(), PornhubParser(), XhamsterParser(), FacebookParser(),
        FifteenthSiteParser(), SnapchatMediaParser(), SeventeenthSiteParser(), EighteenthSiteParser(),
        NineteenthSiteParser(), TwentiethSiteParser(), TwentyFirstSiteParser(), TwentySecondSiteParser(),
        LinkedInMediaParser()
    )

    val store = GenericExtractor()
    val resolvedCache = ConcurrentHashMap<String, ParseResult>()
    val sourceMap = LinkedHashMap<String, Any>()

    /**
     * Returns the cached result or stores a placeholder with status 1, no formats and no session.
     */
    fun getOrCreateSource(s: String): ParseResult {
        val cached = resolvedCache[s]
        if (cached == null) {
            val created = ParseResult(url = s, status = 1, formats = emptyList(), session = null)
            resolvedCache[s] = created
            return created
        }
        return cached
    }

    /**
     * Any exception from UrlBuilder makes the URL unsupported, so null is returned.
     */
    fun findExtractorName(s: String): String? {
        try {
            val builder = UrlBuilder()
            builder.parse(s, null)
            builder.build()
        } catch (e: Throwable) {
            return null
        }

        for (extractor in extractors) {
            if (extractor.matches(s)) return extractor.sourceName()
        }
        return null
    }

    fun isEnabled(s: String): Boolean {
        if (!SourceAvailability.isAvailable(s)) return false

        // A missing or empty config leaves every available source enabled. Only an entry of
        // Boolean true disables one, e.g. {"vimeo": true} makes isEnabled("vimeo") false, and
        // non-Boolean values count as enabled.
        val jsonStr = RemoteConfig.getString("disabled_media_sources") ?: return true
        if (jsonStr.isEmpty()) return true

        val sources = JsonUtils.jsonToMap(jsonStr)
        return if (sources.containsKey(s)) {
            val isDisabled = sources[s] as? Boolean ?: false
            !isDisabled
        } else true
    }

    fun isSupported(s: String): Boolean {
        try {
            val builder = UrlBuilder()
            builder.parse(s, null)
            builder.build()
        } catch (e: Throwable) {
            return false
        }

        for (extractor in extractors) {
            if (extractor.matches(s) && isEnabled(extractor.sourceName())) {
                return true
            }
        }
        // Reached when no enabled site parser matches, so a disabled site can still be accepted by
        // the generic matcher.
        return store.matches(s)
    }

    fun extractFacebookUrl(s: String, list: List<DownloadItem>): String? {
        val firstWebm = list.firstOrNull { it.hasVideo() && it.hasAudio() && (it.fileName.contains("webm", false) || it.altFileName.contains("webm", false)) }
        return if (firstWebm != null && "facebook" == firstWebm.site) {
            var formatted = s
            formatted = formatted.replace("https://", "", false)
            formatted = formatted.replace("http://", "", false)
            formatted = formatted.replace("fb.watch/", "", false)
            formatted = formatted.replace("m.facebook.com/", "", false)
            formatted = formatted.replace("facebook.com/", "", false)

            val pattern = Pattern.compile("/\\?.+")
            val matcher = pattern.matcher(formatted)
            matcher.replaceAll("")
        } else {
            null
        }
    }

    suspend fun resolveSource(f: String): ParseResult {
        var result: ParseResult? = null

        // Matching extractors run in order until one yields formats; that result is the one kept.
        for (extractor in extractors) {
            if (extractor.matches(f)) {
                result = extractor.extract(f)
                // An empty parse falls back to the generic extractor, and the generic result is
                // kept only when it has formats.
                if (result.formats.isEmpty()) {
                    val fallback = store.extract(f)
                    if (fallback.formats.isNotEmpty()) {
                        result = fallback
                    }
                }
                resolvedCache[f] = result
                if (result.formats.isNotEmpty()) break
            }
        }

        // Both branches return the freshly cached entry for f; when no parser yielded formats,
        // that entry is the generic extractor's result.
        return if (result != null && result.formats.isNotEmpty()) {
            getOrCreateSource(f)
        } else {
            val fallbackResult = store.extract(f)
            resolvedCache[f] = fallbackResult
            getOrCreateSource(f)
        }
    }
}

/*
 * Text helpers for media parsers. They build error results, read a capped response body, and pull
 * meta tag values and embedded JSON out of HTML. They also decode escapes, guess a media type from
 * a URL's extension, and name a quality from a pixel height.
 */
package unnamed

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.ResponseBody

object MediaUtils {
    private val metaPattern = Regex("(?is)<meta\\b[^>]*>")
    /**
     * Group 1 is the attribute name, group 3 a double-quoted value and group 4 a single-quoted
     * one.
     */
    private val attrPattern = Regex("(?is)\\b(property|name|itemprop|content)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')")
    private val entityPattern = Regex("&(#x[0-9a-fA-F]+|#\\d+|amp|lt|gt|quot|apos);")
    private val jsEscapePattern = Regex("\\\\u([0-9a-fA-F]{4})")

    fun errorResult(url: String, reason: String): ParseResult =
        ParseResult(url = url, status = 1, formats = emptyList(), session = null, error = reason)

    /** At most limitMb megabytes of the body as text; "" without a body. */
    fun readBody(body: ResponseBody?, limitMb: Long): String {
        if (body == null) return ""
        // Example: limitMb 5 reads at most 5242880 bytes; a character cut at the limit decodes as
        // a replacement character. use closes the body.
        return body.use { String(it.byteStream().readNBytes((limitMb * 1024L * 1024L).toInt()), Charsets.UTF_8) }
    }

    /** property/name/itemprop -> content of the page's meta tags; the first tag of a key wins. */
    fun parseMetaTags(html: String): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        for (tag in metaPattern.findAll(html)) {
            var key: String? = null
            var content: String? = null
            for (attr in attrPattern.findAll(tag.value)) {
                // An empty double-quoted value falls back to group 4, which is then empty too.
                val value = attr.groupValues[3].ifEmpty { attr.groupValues[4] }
                // The first non-content attribute names the key; example: property="og:title"
                // content="A" gives og:title -> A.
                if (attr.groupValues[1].equals("content", true)) content = value else if (key == null) key = value
            }
            // Tags lacking a key or a content are skipped, and a repeated key keeps its first
            // value.
            if (key != null && content != null && !map.containsKey(key)) map[key] = unescape(content)
        }
        return map
    }

    /** Decodes JavaScript escapes (\/ and unicode escapes) and HTML entities. */
    fun unescape(s: String): String {
        val js = jsEscapePattern.replace(s.replace("\\/", "/")) { it.groupValues[1].toInt(16).toChar().toString() }
        return entityPattern.replace(js) {
            val e = it.groupValues[1]
            when {
                e == "amp" -> "&"
                e == "lt" -> "<"
                e == "gt" -> ">"
                e == "quot" -> "\""
                e == "apos" -> "'"
                // Numeric entities become their code point; example: &#x41; and &#65; both give A.
                e.startsWith("#x") -> String(Character.toChars(e.substring(2).toInt(16)))
                else -> String(Character.toChars(e.substring(1).toInt()))
            }
        }
    }

    /** The media type of a URL's file extension, or null when it names no known media file. */
    fun guessMimeType(url: String): String? {
        // Fragment and query are cut before the extension is read; example: a.MP4?x=1 gives
        // video/mp4.
        val path = url.substringBefore('#').substringBefore('?').lowercase()
        // A path without a dot yields "" and so null.
        return when (path.substringAfterLast('.', "")) {
            "mp4", "m4v" -> "video/mp4"
            "webm" -> "video/webm"
            "mov" -> "video/quicktime"
            "m3u8" -> "application/x-mpegURL"
            "m4a" -> "audio/mp4"
            "mp3" -> "audio/mpeg"
            else -> null
        }
    }

    /**
     * Example: 1080 gives Full HD, 1079 gives HD and 480 gives SD.
     */
    fun qualityLabel(height: Int): String = when {
        height >= 4320 -> "8K"
        height >= 2160 -> "4K"
        height >= 1440 -> "2K"
        height >= 1080 -> "Full HD"
        height >= 720 -> "HD"
        else -> "SD"
    }

    /**
     * Returns null for text that is not a valid http or https URL.
     */
    fun parseHttpUrl(url: String): HttpUrl? = url.toHttpUrlOrNull()

    /** The JSON object that follows marker in the page, up to the end of its script. */
    fun extractSection(html: String, marker: String): String? {
        val at = html.indexOf(marker)
        if (at < 0) return null
        // The object starts at the first { after the marker.
        val start = html.indexOf('{', at)
        if (start < 0) return null
        // The section ends at the script's end, or at the page's end when there is none.
        val scriptEnd = html.indexOf("</script", start).let { if (it < 0) html.length else it }
        // Example: marker then {"a":1};</script> gives {"a":1}, the last } before the script end.
        val end = html.lastIndexOf('}', scriptEnd)
        // Null when no } follows the opening brace before that end.
        return if (end < start) null else html.substring(start, end + 1)
    }
}

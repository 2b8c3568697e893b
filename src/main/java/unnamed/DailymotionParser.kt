/*
 * Turns a Dailymotion page URL into a list of downloadable renditions. extract finds the video id
 * from the URL patterns or a "video" query parameter, GETs the player metadata JSON, and hands the
 * body to parseMetadata. parseMetadata reads the title, owner, avatar, duration and thumbnail,
 * then builds one DownloadItem per direct file listed under "qualities". Only when no direct file
 * exists does it fetch each HLS playlist and turn its variants into items, falling back to the
 * playlist URL itself. Failures come back as error results with short reason codes rather than
 * exceptions.
 */
package unnamed

import java.util.regex.Pattern
import kotlin.random.Random
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class DailymotionParser : MediaParser() {
    val headers = defaultHeaders
    /**
     * The client is created on first use from StartupTask(17) and cast to OkHttpClient at each
     * call site.
     */
    val httpClient = lazy(StartupTask(17))

    override fun defaults(): Map<String, Any> {
        return HashMap()
    }

    override fun onConfigChanged(clearCookies: Boolean) {
        // Nothing to reset.
    }

    override fun sourceName(): String {
        return "dailymotion"
    }

    override fun matches(url: String): Boolean {
        for (pattern in DailymotionParser.urlPatterns) {
            if (pattern.matcher(url).matches()) {
                return true
            }
        }
        return false
    }

    override suspend fun extract(url: String): ParseResult {
        return try {
            var videoId: String? = null
            // The first pattern that finds a match wins; group 1 stops at / ? _ & or #, so
            // ".../video/x8abc_title" yields "x8abc".
            for (vp in videoIdPatterns) {
                val m = vp.find(url)
                if (m != null) {
                    videoId = m.groupValues[1]
                    break
                }
            }
            if (videoId == null) {
                // This is the fallback for URLs that carry the id only as a query value, such as
                // "...?video=x8abc".
                videoId = MediaUtils.parseHttpUrl(url)?.queryParameter("video")
            }
            if (videoId == null) {
                return MediaUtils.errorResult(url, "unknown_video_id")
            }

            val metadataUrl = "https://www.dailymotion.com/player/metadata/video/" + videoId + "?app=com.dailymotion.neon"

            // GET the player metadata of the video
            val req = Request.Builder()
            req.url(metadataUrl)
            for ((key, value) in headers) {
                req.addHeader(key, value.toString())
            }
            val resp = (this.httpClient.value as OkHttpClient).newCall(req.build()).execute()
            // An empty body is reported together with the HTTP status, for example
            // "body_empty_403".
            val bodyPreview = MediaUtils.readBody(resp.body, 10L)

            if (bodyPreview.isEmpty()) {
                return MediaUtils.errorResult(url, "body_empty_" + resp.code)
            }

            val result = parseMetadata(videoId, url, bodyPreview)
            System.currentTimeMillis()
            result
        } catch (t: Throwable) {
            val msg = "DailymotionMediaParser parseURL $url error : $t"
            try {
                DebugLog.log(msg)
            } catch (e: Throwable) {
                println("DEBUG: $msg")
            }
            MediaUtils.errorResult(url, t.message ?: "unknown")
        }
    }

    override fun release() {
        // Nothing to release.
    }

    fun parseMetadata(videoId: String, inputUrl: String, body: String): ParseResult {
        val root: JSONObject
        try {
            // A body that is not a JSON object yields the reason "unknown".
            root = JSONObject(body)
        } catch (t: Throwable) {
            return MediaUtils.errorResult(inputUrl, "unknown")
        }

        val error = root.optJSONObject("error")
        // An API error object becomes "dm_" plus its code, so code "abc" gives "dm_abc", and a
        // missing or empty code gives "dm_unknown".
        if (error != null) {
            val message = "DailymotionMediaParser $videoId api error: " + error.optString("raw_message")
            try {
                DebugLog.log(message)
            } catch (e: Throwable) {
                println("DEBUG: $message")
            }
            val code = error.optString("code", "")
            return MediaUtils.errorResult(inputUrl, "dm_" + (if (!code.isEmpty()) code else "unknown"))
        }

        val videoTitle = root.optString("title", "")
        val owner = root.optJSONObject("owner")
        val channelName = owner?.optString("screenname", "") ?: ""

        // The avatar is the largest-keyed entry of "avatars"; otherwise it is avatar_720, then
        // avatar_480.
        var channelThumb = DailymotionParser.pickLargestUrl(owner?.optJSONObject("avatars"))
        if (channelThumb.isEmpty()) {
            val avatar720 = owner?.optString("avatar_720", "") ?: ""
            val avatar480 = owner?.optString("avatar_480", "") ?: ""
            channelThumb = DailymotionParser.normalizeUrl(avatar720.ifEmpty { avatar480 })
        }

        // Seconds are converted to milliseconds, so 95 becomes 95000; a missing duration gives 0.
        val durationMs = root.optLong("duration", 0L) * 1000L

        val thumbnails = root.optJSONObject("thumbnails")
        var videoThumb = ""
        if (thumbnails != null) {
            // The thumbnail is the first non-empty key from 1080 downward, then the largest entry
            // of thumbnails, then of first_frames, then of posters.
            for (h in qualityHeights) {
                val u = DailymotionParser.normalizeUrl(thumbnails.optString(h, ""))
                if (u.isNotEmpty()) {
                    videoThumb = u
                    break
                }
            }
            if (videoThumb.isEmpty()) {
                videoThumb = DailymotionParser.pickLargestUrl(thumbnails)
            }
        }
        if (videoThumb.isEmpty()) {
            videoThumb = DailymotionParser.pickLargestUrl(root.optJSONObject("first_frames"))
        }
        if (videoThumb.isEmpty()) {
            videoThumb = DailymotionParser.pickLargestUrl(root.optJSONObject("posters"))
        }

        val list = ArrayList<DownloadItem>()
        val seen = HashSet<String>()
        val hlsUrls = ArrayList<String>()
        val qualities = root.optJSONObject("qualities")
        if (qualities != null) {
            // Each key is a quality label mapping to an array of entries; entries that are not
            // arrays or not objects are skipped.
            val labelIter = qualities.keys()
            while (labelIter.hasNext()) {
                val rawLabel = labelIter.next()
                val items = qualities.optJSONArray(rawLabel) ?: continue
                for (i in 0..<items.length()) {
                    val item = items.optJSONObject(i)
                    if (item == null) {
                        continue
                    }
                    val type = item.optString("type", "")
                    val rawUrl = item.optString("url", "")
                    // The fragment is dropped, so ".../v.mp4#cell=x" becomes ".../v.mp4".
                    val resolvedUrl = rawUrl
                        .substringBefore("#")
                    if (resolvedUrl.isEmpty()) {
                        continue
                    }
                    // Lumberjack manifests are skipped outright, and HLS entries, recognised by
                    // type or by ".m3u8" anywhere in the URL, are set aside without deduplication.
                    if ((type == "application/vnd.lumberjack.manifest")) {
                        continue
                    }
                    if (type == "application/x-mpegURL") {
                        hlsUrls.add(resolvedUrl)
                        continue
                    }
                    if (resolvedUrl.contains(".m3u8", true)) {
                        hlsUrls.add(resolvedUrl)
                        continue
                    }
                    // seen removes repeated direct URLs and is later shared with the HLS pass, so
                    // a variant equal to a direct URL is not added twice.
                    if (!seen.add(resolvedUrl)) {
                        continue
                    }
                    // The height comes from "/H264-WxH" in the URL, then from a numeric label,
                    // then -1; "/H264-1280x720/" gives 720, while label "auto" with no match gives
                    // "SD" and an empty resolution.
                    val h264Match = DailymotionParser.h264Pattern.find(resolvedUrl)
                    val heightFromUrl = if (h264Match != null) h264Match.groupValues[2].toIntOrNull() else null
                    val height = if (heightFromUrl != null) heightFromUrl else rawLabel.toIntOrNull() ?: -1
                    val quality = if (height > 0) MediaUtils.qualityLabel(height) else "SD"
                    val resolution = if (height > 0) "" + height + "p" else ""
                    // The id is built from the label alone, so two URLs under the same label share
                    // an id.
                    val id = "dailymotion#" + videoId + "#" + rawLabel
                    val mimeType = MediaUtils.guessMimeType(resolvedUrl)
                    list.add(
                        DownloadItem(
                            id,
                            channelName,
                            channelThumb,
                            videoTitle,
                            "dailymotion",
                            resolvedUrl,
                            "",
                            if (mimeType != null) mimeType else "video/mp4",
                            quality,
                            resolution,
                            videoThumb,
                            durationMs,
                            0L,
                            0L,
                            videoId
                        )
                    )
                }
            }
        }

        // Playlists are fetched only when not a single direct file was found.
        if (list.isEmpty() && !hlsUrls.isEmpty()) {
            for (m3u8 in hlsUrls) {
                // GET the HLS master playlist
                var playlist: String? = null
                try {
                    val req = Request.Builder()
                    req.url(m3u8)
                    req.addHeader(
                        "User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/93.0.4577.82 Safari/537.36 Edg/93.0.961.52"
                    )
                    req.addHeader("Accept", "*/*")
                    req.addHeader("Referer", "https://www.dailymotion.com/")
                    req.addHeader("Origin", "https://www.dailymotion.com/")
                    // A random number of headers with random names and values
                    val paramCount = Random.nextInt(2, 9)
                    val params = LinkedHashMap<String, String>(paramCount)
                    var pi = 0
                    while (pi < paramCount) {
                        params.put(randString(8, 24), randString(16, 32))
                        pi++
                    }
                    for ((key, value) in params) {
                        req.addHeader(key, value)
                    }
                    val resp = (this.httpClient.value as OkHttpClient).newCall(req.build()).execute()
                    playlist = MediaUtils.readBody(resp.body, 10L)
                    // A body without "#EXTM3U" is treated like a failed request: playlist becomes
                    // null, which leads to the single fallback item below.
                    if (playlist.isEmpty() || !playlist.contains("#EXTM3U", false)) {
                        val failMessage = "DailymotionMediaParser fetchM3u8 failed code=" + resp.code + " len=" + playlist.length
                        try {
                            DebugLog.log(failMessage)
                        } catch (e: Throwable) {
                            println("DEBUG: $failMessage")
                        }
                        playlist = null
                    }
                } catch (inner: Throwable) {
                    val errorMessage = "DailymotionMediaParser fetchM3u8 $m3u8 error : $inner"
                    try {
                        DebugLog.log(errorMessage)
                    } catch (e: Throwable) {
                        println("DEBUG: $errorMessage")
                    }
                    playlist = null
                }

                val parsed: List<HlsVariant>
                if (playlist == null) {
                    parsed = emptyList()
                } else {
                    val parsedReal = ArrayList<HlsVariant>()
                    val lines = playlist.lines()
                    var i = 0
                    while (i < lines.size) {
                        val line = lines[i].trim()
                        // The height comes from the second RESOLUTION number, else from a numeric
                        // NAME, else -1; RESOLUTION=1920x1080,NAME="1080" gives height 1080 and
                        // label "1080".
                        if (line.startsWith("#EXT-X-STREAM-INF:", true)) {
                            val resMatch = DailymotionParser.resolutionPattern.find(line)
                            val h = (if (resMatch != null) resMatch.groupValues[2].toIntOrNull() else null)
                                ?: (DailymotionParser.namedHeightPattern.find(line)?.let { nm -> nm.groupValues[1].toIntOrNull() }
                                    ?: -1)
                            val nameMatch = DailymotionParser.namePattern.find(line)
                            val label = nameMatch?.groupValues?.get(1) ?: ""
                            val nextLine = lines.getOrNull(i + 1)?.trim() ?: ""
                            // The URI is taken from the next line only when it is non-empty and
                            // not a tag; i then skips it, while a tag line there drops the
                            // variant.
                            if (nextLine.length > 0 && !nextLine.startsWith("#", false)) {
                                val u = nextLine.substringBefore("#")
                                val resolved = if (u.startsWith("http://", false) || u.startsWith("https://", false)) {
                                    u
                                } else {
                                    // Relative variant URL: resolve it against the playlist URL
                                    val parsedBase = MediaUtils.parseHttpUrl(m3u8)
                                    if (parsedBase != null) {
                                        val builder = try {
                                            val urlBuilder = UrlBuilder()
                                            urlBuilder.parse(u, parsedBase)
                                            urlBuilder
                                        } catch (e: IllegalArgumentException) {
                                            null
                                        }
                                        val resolvedCandidate = builder?.build()
                                        if (resolvedCandidate != null) resolvedCandidate.url else u
                                    } else u
                                }
                                if (resolved.isNotEmpty()) {
                                    parsedReal.add(HlsVariant(resolved, h, label))
                                }
                                i += 1
                            }
                        }
                        i += 1
                    }
                    parsed = parsedReal.sortedWith(SortComparator(5))
                }

                if (!parsed.isEmpty()) {
                    for (v in parsed) {
                        if (!seen.add(v.url)) {
                            continue
                        }
                        // A negative height shows as 0 in the id, and list.size keeps ids distinct
                        // when heights repeat; for example, a 720 variant added after one item
                        // gets "hls_720_1".
                        val heightOrZero = if (v.height < 0) 0 else v.height
                        val quality = if (v.height > 0) MediaUtils.qualityLabel(v.height) else "HD"
                        // The resolution reads "720p" when the height is known, otherwise the
                        // NAME, otherwise "HLS"; quality defaults to "HD".
                        val resStr = if (v.height > 0) ("" + v.height + "p") else if (v.name.isEmpty()) "HLS" else v.name
                        val id = "dailymotion#" + videoId + "#hls_" + heightOrZero + "_" + list.size
                        list.add(
                            DownloadItem(
                                id,
                                channelName,
                                channelThumb,
                                videoTitle,
                                "dailymotion",
                                v.url,
                                "",
                                "application/x-mpegURL",
                                quality,
                                resStr,
                                videoThumb,
                                durationMs,
                                0L,
                                0L,
                                videoId
                            )
                        )
                    }
                } else if (seen.add(m3u8)) {
                    // A playlist that produced no variants, whether it failed, lacked the header
                    // or had no usable entries, becomes one "Best" item, once for each distinct
                    // URL.
                    val id = "dailymotion#" + videoId + "#hls_auto"
                    list.add(
                        DownloadItem(
                            id,
                            channelName,
                            channelThumb,
                            videoTitle,
                            "dailymotion",
                            m3u8,
                            "",
                            "application/x-mpegURL",
                            "HD",
                            "Best",
                            videoThumb,
                            durationMs,
                            0L,
                            0L,
                            videoId
                        )
                    )
                }
            }
        }

        // An empty list is reported as "no_media_found" whether or not HLS was tried.
        if (list.isEmpty()) {
            val message = "DailymotionMediaParser $videoId no downloadable renditions found"
            try {
                DebugLog.log(message)
            } catch (e: Throwable) {
                println("DEBUG: $message")
            }
            return MediaUtils.errorResult(inputUrl, "no_media_found")
        }

        System.currentTimeMillis()
        return ParseResult(videoId, inputUrl, 0, list, null)
    }

    companion object {
        val qualityHeights: List<String> = listOf("1080", "720", "480", "360", "240", "180", "120", "60")
        val defaultHeaders = mapOf(
                Pair("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/93.0.4577.82 Safari/537.36 Edg/93.0.961.52"),
                Pair("Accept", "application/json, text/plain, */*")
            )
        val urlPatterns = arrayListOf(
                Pattern.compile("(?i)https?://.*dailymotion\\.[a-z]{2,3}/.*"),
                Pattern.compile("(?i)https?://dai\\.ly/.*")
            )
        val videoIdPatterns = listOf(
            Regex("(?i)dailymotion\\.[a-z]{2,3}/(?:embed/|swf/|crawler/)?video/([^/?_&#]+)"),
            Regex("(?i)dai\\.ly/([^/?_&#]+)")
        )
        val h264Pattern = Regex("/H264-(\\d+)x(\\d+)")
        val resolutionPattern = Regex("RESOLUTION=(\\d+)x(\\d+)")
        val namedHeightPattern = Regex("NAME=\"(\\d+)\"")
        val namePattern = Regex("NAME=\"([^\"]+)\"")

        /**
         * Both bounds are inclusive, so (8, 24) yields lengths from 8 to 24, drawn from a fixed
         * consonant set.
         */
        fun randString(len1: Int, len2: Int): String {
            val len = Random.nextInt(len1, len2 + 1)
            val sb = StringBuilder(len)
            val charSet = "bcdfghjklmnpqrstvwxz"
            for (i in 0..<len) {
                val charIndex = Random.nextInt(charSet.length)
                sb.append(charSet.get(charIndex))
            }
            return sb.toString()
        }

        fun normalizeUrl(u: String): String {
            if (u.isEmpty()) return ""
            var v = MediaUtils.unescape(u).trim().toString()
            if (v.startsWith("//", false)) v = "https:" + v
            val clean = v.substringBefore('?').substringBefore('#')
            val lastSegment = clean.substringAfterLast('/')
            // Mark extension-less image URLs as jpg
            if (lastSegment.isNotEmpty() && !lastSegment.contains('.')) {
                v += "#.jpg"
            }
            return v
        }

        /**
         * Numeric keys are compared as sizes, with non-numeric keys counting as 0, and a tie goes
         * to the later key; {"60": a, "720": b, "x": c} gives b, and empty values are ignored.
         */
        fun pickLargestUrl(obj: JSONObject?): String {
            if (obj == null) return ""
            val keys = obj.keys()
            var best = ""
            var bestDim = -1
            while (keys.hasNext()) {
                val k = keys.next()
                val normalized = DailymotionParser.normalizeUrl(obj.optString(k, ""))
                if (normalized.isEmpty()) continue
                val dim = k.toIntOrNull() ?: 0
                if (dim >= bestDim) {
                    bestDim = dim
                    best = normalized
                }
            }
            return best
        }
    }

}

/*
 * Decides whether a download item's video height meets a minimum, taking the height from free-form
 * quality text first and then from resolution text. Patterns are tried in order: width×height,
 * then a number followed by p, then a 2K/4K/8K label.
 */
package unnamed

import kotlin.math.min

object ResolutionParser {
    val RESOLUTION_PATTERN = Regex("(\\d{3,4})\\s*[xX×]\\s*(\\d{3,4})")

    val PIXEL_PATTERN = Regex("(\\d{3,4})\\s*[pP]")

    val K_PATTERN = Regex("\\b([248])\\s*[kK]\\b")

    /**
     * When set, this value replaces the remote config lookup that would otherwise run on every
     * call.
     */
    @Volatile
    var cachedPremiumMinResolution: Long? = null

    fun isAboveMinResolution(item: DownloadItem): Boolean {
        val cached = cachedPremiumMinResolution
        val minResolution =
            if (cached != null) {
                cached
            } else {
                try {
                    RemoteConfig.getLong("premium_min_resolution")
                } catch (t: Throwable) {
                    1080L
                }
            }

        // A threshold of zero or less never qualifies, and neither does a mime type starting with
        // audio in any case.
        if (minResolution > 0 &&
            !NullSafeText.startsWith(item.mimeType, "audio", true)
        ) {
            val height = parseHeight(item.quality) ?: parseHeight(item.resolution) ?: return false

            return height >= minResolution
        }
        return false
    }

    fun parseHeight(s: String): Int? {
        if (NullSafeText.isEmptyText(s)) return null
        val m0 = RESOLUTION_PATTERN.find(s)
        if (m0 != null) {
            // Taking the smaller side makes 1920x1080 and 1080x1920 both give 1080.
            return min(
                m0.groupValues.get(1).toInt(),
                m0.groupValues.get(2).toInt(),
            )
        }
        val m1 = PIXEL_PATTERN.find(s)
        if (m1 == null) {
            val m2 = K_PATTERN.find(s) ?: return null
            // 2K, 4K and 8K labels map to their vertical resolution.
            val n = m2.groupValues.get(1)
            return if (n == "2") {
                1440
            } else {
                if (n == "4") 2160 else 4320
            }
        } else {
            return m1.groupValues.get(1).toInt()
        }
    }
}

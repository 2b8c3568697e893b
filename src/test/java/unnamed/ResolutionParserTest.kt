/*
 * Checks that parseHeight reads the height from WxH sizes, p labels and 4K (2160).
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Test

class ResolutionParserTest {
    @Test
    fun parseHeightReadsSizePixelAndKLabels() {
        assertEquals(listOf(1080, 720, 2160), listOf("1920x1080", "720p", "4K").map { ResolutionParser.parseHeight(it) })
    }
}

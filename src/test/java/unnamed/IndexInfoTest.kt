/*
 * Checks that IndexInfo equality, and hashCode with it, ignores the name when both names have the
 * index_ prefix and treats an empty order list like all ASC. Custom names, orders, the unique flag
 * and column order must still match.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class IndexInfoTest {
    @Test
    fun generatedNamesAndDefaultOrdersCompareAlike() {
        val generated = IndexInfo("index_items_a_b", listOf("a", "b"), emptyList(), false)
        val explicit = IndexInfo("index_other", listOf("a", "b"), listOf("ASC", "ASC"), false)
        assertEquals(generated, explicit)
        assertEquals(generated.hashCode(), explicit.hashCode())

        // Other names must match exactly, whichever side is asked.
        val custom = IndexInfo("custom", listOf("a", "b"), emptyList(), false)
        // Both directions are asserted so that equals stays symmetric: a custom name matches a
        // generated one from neither side.
        assertNotEquals(custom, generated)
        assertNotEquals(generated, custom)
        assertNotEquals(custom, IndexInfo("custom2", listOf("a", "b"), emptyList(), false))
        assertEquals(custom, IndexInfo("custom", listOf("a", "b"), emptyList(), false))

        // Each of these differs from generated in one field only: a DESC first order, the unique
        // flag, then the order of the columns.
        assertNotEquals(generated, IndexInfo("index_x", listOf("a", "b"), listOf("DESC", "ASC"), false))
        assertNotEquals(generated, IndexInfo("index_x", listOf("a", "b"), emptyList(), true))
        assertNotEquals(generated, IndexInfo("index_x", listOf("b", "a"), emptyList(), false))
    }
}

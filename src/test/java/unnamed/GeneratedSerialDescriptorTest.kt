/*
 * Checks that GeneratedSerialDescriptor indexes elements in the order they are added and reports
 * their names and optional flags. It also checks that toString renders them and that two
 * descriptors are equal only when the generator's child serializers have equal descriptors.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GeneratedSerialDescriptorTest {
    private fun serializer(name: String) = object : ElementSerializer {
        // A leaf descriptor named after a type, with no generator and no elements.
        override val descriptor: SerialDescriptorElement = GeneratedSerialDescriptor(name, null, 0)
    }

    private fun point(yType: String) = GeneratedSerialDescriptor("Point", object : SerializerGenerator {
        override fun childSerializers() = arrayOf<ElementSerializer>(serializer("kotlin.Int"), serializer(yType))
        override fun typeParametersSerializers() = emptyArray<ElementSerializer>()
    }, 2)

    @Test
    fun indexesAddedElementsAndComparesByElementDescriptors() {
        val d = point("kotlin.Int")
        d.addElement("x", false)
        d.addElement("y", true)
        assertEquals(0, d.getElementIndex("x"))
        assertEquals(1, d.getElementIndex("y"))
        // An unknown name gives a negative result instead of an index.
        assertEquals(-3, d.getElementIndex("z"))
        assertEquals(setOf("x", "y"), d.elementNames)
        assertFalse(d.isElementOptional(0))
        assertTrue(d.isElementOptional(1))
        assertEquals("Point(x: kotlin.Int, y: kotlin.Int)", d.toString())

        val same = point("kotlin.Int").apply { addElement("x", false); addElement("y", true) }
        assertEquals(d, same)
        assertEquals(d.hashCode(), same.hashCode())
        // Only the second child's serial name differs, and that alone makes the descriptors
        // unequal.
        assertNotEquals(d, point("kotlin.Long").apply { addElement("x", false); addElement("y", true) })
    }
}

/*
 * Defines a descriptor model for serializable types. A descriptor exposes its name, kind and
 * indexed elements; a serializer exposes its descriptor; and a generator supplies child and
 * type-parameter serializers. DescriptorInitializer computes the lazy parts of a
 * GeneratedSerialDescriptor from its generator, falling back to empty arrays when there is no
 * generator.
 */
package unnamed

/** Describes a serializable type: its name, kind and elements. */
interface SerialDescriptorElement {
    val serialName: String
    val kind: ElementKind
    val elementsCount: Int
    val annotations: List<Annotation>

    fun getElementName(index: Int): String

    fun getElementIndex(name: String): Int

    fun getElementAnnotations(index: Int): List<Annotation>

    fun getElementDescriptor(index: Int): SerialDescriptorElement

    fun isElementOptional(index: Int): Boolean
}

interface ElementNameCache {
    val elementNames: Set<String>
}

interface ElementSerializer {
    val descriptor: SerialDescriptorElement
}

/** The generated serializer behind a descriptor. */
interface SerializerGenerator {
    fun childSerializers(): Array<ElementSerializer>

    fun typeParametersSerializers(): Array<ElementSerializer>
}

/** The kind of a descriptor, compared by name. */
class ElementKind private constructor(private val name: String) {
    /**
     * Kinds compare equal by name only, so any two kinds named CLASS are equal.
     */
    override fun equals(other: Any?): Boolean = other is ElementKind && name == other.name

    override fun hashCode(): Int = name.hashCode()

    override fun toString(): String = name

    companion object {
        @JvmField
        val CLASS = ElementKind("CLASS")
    }
}

/** The lazy parts of a [GeneratedSerialDescriptor]: 0 child serializers, 1 type parameter descriptors, 2 hash code. */
class DescriptorInitializer(private val descriptor: GeneratedSerialDescriptor, private val part: Int) : () -> Any? {
    override fun invoke(): Any? = when (part) {
        0 -> descriptor.generator?.childSerializers() ?: emptyArray<ElementSerializer>()
        // Each type-parameter serializer is reduced to its descriptor.
        1 -> descriptor.generator?.typeParametersSerializers()?.map { it.descriptor }?.toTypedArray() ?: emptyArray<SerialDescriptorElement>()
        else -> {
            // The hash combines four terms with a multiplier of 31: the serial name, the
            // type-parameter descriptors, the element descriptors' serial names and their kinds.
            val elements = (0 until descriptor.elementsCount).map { descriptor.getElementDescriptor(it) }
            var result = descriptor.serialName.hashCode()
            // This requires typeParameterDescriptors to hold an Array, which is what part 1
            // returns.
            result = 31 * result + (descriptor.typeParameterDescriptors.value as Array<*>).contentHashCode()
            // Example: element descriptors with serial names "a" and "b" fold to 31 * (31 * 1 +
            // h("a")) + h("b").
            result = 31 * result + elements.fold(1) { hash, e -> 31 * hash + e.serialName.hashCode() }
            31 * result + elements.fold(1) { hash, e -> 31 * hash + e.kind.hashCode() }
        }
    }
}

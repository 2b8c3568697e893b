/*
 * Describes a class-kind serial structure with a fixed number of elements, whose names and
 * optional flags are registered in order by addElement. Lookups by index read parallel arrays
 * directly, while the name-to-index map exists only after the final element is registered. Element
 * descriptors, type parameter descriptors and the hash code come from three
 * DescriptorInitializer-backed lazies, so the first equals, hashCode or getElementDescriptor call
 * forces them.
 */
package unnamed

/**
 * Descriptor whose element names and optionality are filled in one by one through
 * [addElement]; element descriptors, type parameters and the hash code are resolved lazily.
 */
open class GeneratedSerialDescriptor(
    final override val serialName: String,
    val generator: SerializerGenerator?,
    final override val elementsCount: Int
) : SerialDescriptorElement, ElementNameCache {
    /**
     * Index of the most recently added element; -1 means none, so the first addElement writes slot
     * 0.
     */
    var lastIndex = -1
    final override val elementNames: Set<String> get() = indices.keys

    /**
     * Each slot keeps the placeholder until addElement writes it, so getElementName on an unfilled
     * index returns the placeholder rather than failing.
     */
    val names: Array<String> = Array(elementsCount) { "[UNINITIALIZED]" }

    val elementAnnotations: Array<List<Annotation>?> = arrayOfNulls(elementsCount)
    val elementOptional = BooleanArray(elementsCount)
    /**
     * Stays empty until the final element is added; until then getElementIndex returns -3 for
     * every name and elementNames is empty.
     */
    var indices: Map<String, Int> = emptyMap()
    /**
     * PUBLICATION mode lets concurrent first reads each run the initializer, but only the first
     * stored result is kept.
     */
    val childSerializers: Lazy<Any?> = lazy(LazyThreadSafetyMode.PUBLICATION, DescriptorInitializer(this, 0))
    val typeParameterDescriptors: Lazy<Any?> = lazy(LazyThreadSafetyMode.PUBLICATION, DescriptorInitializer(this, 1))
    val hashCodeValue: Lazy<Any?> = lazy(LazyThreadSafetyMode.PUBLICATION, DescriptorInitializer(this, 2))

    final override fun getElementIndex(name: String): Int {
        return indices[name] ?: -3
    }

    final override fun getElementName(index: Int): String = names[index]

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GeneratedSerialDescriptor) return false
        if (serialName != other.serialName) return false
        // Type parameter descriptor arrays are compared element by element; two null arrays count
        // as equal.
        if (!(typeParameterDescriptors.value as Array<SerialDescriptorElement>?).contentEquals(
                other.typeParameterDescriptors.value as Array<SerialDescriptorElement>?
            )
        ) return false
        if (elementsCount != other.elementsCount) return false
        // Elements match on their descriptors' serial name and kind only; this descriptor's own
        // element names, optional flags and annotations are not compared.
        for (index in 0 until elementsCount) {
            if (getElementDescriptor(index).serialName != other.getElementDescriptor(index).serialName || getElementDescriptor(index).kind != other.getElementDescriptor(
                    index
                ).kind
            ) {
                return false
            }
        }
        return true
    }

    final override fun getElementAnnotations(index: Int): List<Annotation> = elementAnnotations[index] ?: emptyList()

    override fun getElementDescriptor(index: Int): SerialDescriptorElement =
        (childSerializers.value as Array<ElementSerializer>)[index].descriptor

    final override val annotations: List<Annotation> get() = emptyList()

    override val kind: ElementKind get() = ElementKind.CLASS

    override fun hashCode(): Int = (hashCodeValue.value as Number).toInt()

    final override fun isElementOptional(index: Int): Boolean = elementOptional[index]

    /**
     * Calling this more than elementsCount times moves past the arrays and throws
     * ArrayIndexOutOfBoundsException.
     */
    fun addElement(name: String, isOptional: Boolean) {
        val index = ++lastIndex
        names[index] = name
        elementOptional[index] = isOptional
        elementAnnotations[index] = null
        // Once the last element is added, build the name-to-index lookup.
        if (index == elementsCount - 1) {
            // With duplicate names the later index wins; for example, names [a, b, a] map a to 2.
            val indices = HashMap<String, Int>()
            for (i in names.indices) {
                indices[names[i]] = i
            }
            this.indices = indices
        }
    }

    override fun toString(): String = SerialDescriptorFactory.describe(this)
}

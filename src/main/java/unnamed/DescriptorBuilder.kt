/*
 * element records only the name, in call order and with duplicates kept; the descriptor argument
 * is not used.
 */
package unnamed

/** Collects the named elements of a descriptor being built. */
class DescriptorBuilder(val serialName: String) {
    val elementNames = ArrayList<String>()

    companion object {
        fun element(builder: DescriptorBuilder, name: String, descriptor: SerialDescriptorElement) {
            builder.elementNames.add(name)
        }
    }
}

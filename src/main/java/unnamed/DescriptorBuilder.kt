package unnamed

/** Collects the named elements of a descriptor being built. */
class DescriptorBuilder(val serialName: String) {
    val elementNames = ArrayList<String>()
    val elementDescriptors = ArrayList<SerialDescriptorElement>()

    companion object {
        fun element(builder: DescriptorBuilder, name: String, descriptor: SerialDescriptorElement) {
            builder.elementNames.add(name)
            builder.elementDescriptors.add(descriptor)
        }
    }
}

/*
 * Renders a descriptor as text: a "User" with element id of type "Int" gives "User(id: Int)", and
 * a descriptor with no elements gives "User()".
 */
package unnamed

object SerialDescriptorFactory {
    /** "name(element: elementType, ...)". */
    fun describe(descriptor: SerialDescriptorElement): String =
        (0 until descriptor.elementsCount).joinToString(", ", descriptor.serialName + "(", ")") {
            descriptor.getElementName(it) + ": " + descriptor.getElementDescriptor(it).serialName
        }

}

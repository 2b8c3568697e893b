/*
 * Wraps a string with value-based equality and hashing; toString yields the raw string.
 */
package unnamed

class TextValue(val value: String) {

    override fun equals(other: Any?): Boolean =
        other is TextValue && value == other.value

    override fun hashCode() = value.hashCode()

    override fun toString() = value
}

/*
 * Joins any number of strings end to end with no separator.
 */
package unnamed

object StringHelper {
    fun concat(vararg parts: String): String = parts.joinToString("")
}

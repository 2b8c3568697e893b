/*
 * Puts the prefix before the number even though it is the second argument: concat(5, "id") gives
 * "id5".
 */
package unnamed

object StringUtils {
    @JvmStatic
    fun concat(value: Int, prefix: String): String = prefix + value
}

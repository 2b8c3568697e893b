/*
 * Prefixes a throwable's toString text, that is, its class name and message.
 */
package unnamed

object ThrowableMessages {
    @JvmStatic
    fun describe(prefix: String, t: Throwable): String = prefix + t
}

/*
 * setup does nothing and returns Unit, so calling it has no effect.
 */
package unnamed

object NotificationSetup {
    @JvmStatic
    fun setup() = Unit
}

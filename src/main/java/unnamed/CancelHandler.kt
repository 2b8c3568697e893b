/*
 * Single-method interface, so a Kotlin lambda can be passed wherever a handler is expected.
 */
package unnamed

/** Runs when a continuation is cancelled, with the cause. */
fun interface CancelHandler {
    fun invoke(cause: Throwable?)
}

/*
 * Declared as a fun interface so callers can pass a lambda.
 */
package unnamed

/** Gets the item on success, or null and an error code. */
fun interface ResultCallback {
    fun invoke(item: DownloadItem?, error: String?)
}

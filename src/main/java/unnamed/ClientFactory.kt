/*
 * The builder's result is cast to OkHttpClient, so any other result throws ClassCastException.
 */
package unnamed

import okhttp3.OkHttpClient

/** Page clients from StartupTask's builders: trustAll takes kind 10, else kind 13. */
object ClientFactory {
    fun build(trustAll: Boolean): OkHttpClient = StartupTask(if (trustAll) 10 else 13).invoke() as OkHttpClient
}

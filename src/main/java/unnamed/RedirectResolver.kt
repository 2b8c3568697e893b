/*
 * Makes a blocking request and returns the URL of the final request, which OkHttp updates when it
 * follows redirects. Any exception is logged and gives null.
 */
package unnamed

/** The address a short link lands on after its redirects, or null when the request fails. */
object RedirectResolver {
    fun resolve(url: String): String? = try {
        // execute blocks, so callers must be on a background thread. use closes the response.
        ClientFactory.build(false).newCall(okhttp3.Request.Builder().url(url).build()).execute()
            .use { it.request.url.toString() }
    } catch (e: Throwable) {
        DebugLog.log("RedirectResolver $url error : $e")
        null
    }
}

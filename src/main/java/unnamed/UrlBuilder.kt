/*
 * Holds a parsed URL as text. parse reads the input alone or resolves it against a base, and build
 * returns the same instance.
 */
package unnamed

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/** parse throws IllegalArgumentException for a URL okhttp's HttpUrl cannot read. */
class UrlBuilder {
    var url = ""

    fun parse(input: String, base: HttpUrl?): UrlBuilder {
        url = (if (base == null) input.toHttpUrl() else base.resolve(input) ?: throw IllegalArgumentException(input)).toString()
        return this
    }

    fun build(): UrlBuilder = this
}

/*
 * Base for site-specific parsers: a name, a URL match test and a suspending extract. Release and
 * config hooks do nothing, and there are no config defaults.
 */
package unnamed

abstract class MediaParser : ConfigDefaultsSource {
    abstract fun sourceName(): String

    abstract fun matches(url: String): Boolean

    abstract suspend fun extract(url: String): ParseResult

    open fun release() {}

    open fun onConfigChanged(enabled: Boolean) {}

    override fun defaults(): Map<String, Any> = emptyMap()
}

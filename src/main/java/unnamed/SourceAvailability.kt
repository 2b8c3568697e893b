/*
 * Answers whether a named source has an extractor in SourceResolver.extractors, and contributes no
 * configuration defaults.
 */
package unnamed

object SourceAvailability : ConfigDefaultsSource {
    /** A source is available when an extractor of this build carries its name. */
    fun isAvailable(source: String): Boolean = SourceResolver.extractors.any { it.sourceName() == source }

    override fun defaults(): Map<String, Any> = emptyMap()
}

/*
 * Adapts a Kotlin two-argument function to Java's BiConsumer, as used by Map.forEach.
 */
package unnamed

import java.util.function.BiConsumer

class MapEntryConsumer(val action: (String, Any?) -> Unit) : BiConsumer<String, Any?> {
    override fun accept(key: String, value: Any?) = action(key, value)
}

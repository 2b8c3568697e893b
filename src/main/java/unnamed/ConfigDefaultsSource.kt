/*
 * Supplies default config values by key; DebugLog implements it with an empty map.
 */
package unnamed

interface ConfigDefaultsSource {
    fun defaults(): Map<String, Any>
}

/*
 * Supplies config defaults by copying every non-null value from RemoteConfig's local preferences.
 * It gives an empty map while those preferences are not set.
 */
package unnamed

object PrefsConfigSource : ConfigDefaultsSource {
    override fun defaults(): Map<String, Any> {
        val saved = RemoteConfig.localPrefs?.all ?: return emptyMap()
        val values = HashMap<String, Any>()
        for ((key, value) in saved) if (value != null) values[key] = value
        return values
    }
}

/*
 * Reads config values from three layers in order: local preferences, then activated Firebase
 * Remote Config keys, then defaults gathered from the registered sources. The last layer has
 * values only after applyDefaults runs over sources that have been added. fetch downloads remote
 * values and activates them.
 */
package unnamed

import android.content.SharedPreferences
import com.google.android.gms.tasks.Task
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig

object RemoteConfig {
    @JvmField val sources = ArrayList<ConfigDefaultsSource>()
    @JvmField var localPrefs: SharedPreferences? = null
    private val defaults = HashMap<String, Any>()

    private fun value(key: String): String? {
        localPrefs?.all?.get(key)?.let { return it.toString() }
        val config = Firebase.remoteConfig
        // getKeysByPrefix("") lists every remote key, so a value is read from Remote Config only
        // when that key is actually present there.
        if (key in config.getKeysByPrefix("")) return config.getString(key)
        return defaults[key]?.toString()
    }

    @JvmStatic fun getString(key: String): String = value(key) ?: ""

    /**
     * toBoolean is true only for "true", in any case; a missing key gives false.
     */
    @JvmStatic fun getBoolean(key: String): Boolean = value(key).toBoolean()

    /**
     * The value is parsed as a double first, so "2.9" gives 2, while text or a missing key gives
     * 0.
     */
    @JvmStatic fun getLong(key: String): Long = value(key)?.toDoubleOrNull()?.toLong() ?: 0L

    @JvmStatic fun getInt(key: String): Int = getLong(key).toInt()

    @JvmStatic fun hasKey(key: String): Boolean = value(key) != null

    /**
     * Reads local preferences only, unlike the other getters.
     */
    fun getFlag(key: String): Boolean = localPrefs?.getBoolean(key, false) ?: false

    fun applyDefaults(overwrite: Boolean) {
        for (source in sources) {
            for ((key, value) in source.defaults()) {
                // Without overwrite, the first source that gives a key keeps it.
                if (overwrite || key !in defaults) defaults[key] = value
            }
        }
    }

    fun fetch(minIntervalSecs: Long): Task<Boolean> {
        val config = Firebase.remoteConfig
        // Activation runs only after a successful fetch.
        return config.fetch(minIntervalSecs).onSuccessTask { config.activate() }
    }
}

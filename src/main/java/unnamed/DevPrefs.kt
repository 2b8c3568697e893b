/*
 * Global holders for developer settings; reading preferences throws until it is assigned.
 */
package unnamed

import android.content.SharedPreferences

object DevPrefs {
    lateinit var preferences: SharedPreferences
    var gaid: String? = null
    val excludedIds = HashSet<String>()
    val debugInfo = LinkedHashMap<String, String>()
}

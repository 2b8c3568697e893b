/*
 * Returns a context's default SharedPreferences. SettingsFragment keeps its theme and dark-mode
 * choices there.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

object PrefsHelper {
    fun prefs(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
}

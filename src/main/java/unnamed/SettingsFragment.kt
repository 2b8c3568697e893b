/*
 * Builds the settings screen. Four rows run OptionsMenuAction with their position as the action,
 * and the theme row cycles a stored theme index and recreates the activity. The dark-mode box
 * saves its state and switches the app-wide night mode.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import com.all.social.video.downloader.R

class SettingsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        PreferenceStore.trackScreen("SettingsScreenView")
        val root = inflater.inflate(R.layout.fragment_settings, container, false)
        val entries = intArrayOf(R.id.settingsLanguage, R.id.settingsSupport, R.id.settingsTutorial, R.id.settingsRemoveAds)
        // The order sets the action codes: language is 0, support 1, tutorial 2 and remove ads 3.
        entries.forEachIndexed { action, id -> root.findViewById<View>(id)!!.setOnClickListener(OptionsMenuAction(this, action)) }
        val prefs = PrefsHelper.prefs(requireContext())
        root.findViewById<View>(R.id.settingsTheme)!!.setOnClickListener {
            // Steps through AppTheme..AppTheme11; MainActivity applies it when recreated.
            prefs.edit().putInt("pref_theme_color", (prefs.getInt("pref_theme_color", 0) + 1) % 12).apply()
            // Recreating the activity applies the new theme at once; the modulo wraps index 11
            // back to 0.
            requireActivity().recreate()
        }
        val darkMode: CheckBox = root.findViewById<CheckBox>(R.id.settingsDarkMode)!!
        // The box is checked before its listener is attached, so restoring the saved state neither
        // writes it back nor switches the mode.
        darkMode.isChecked = prefs.getBoolean("pref_dark_mode", false)
        darkMode.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("pref_dark_mode", checked).apply()
            // setDefaultNightMode applies to every activity and recreates the ones that are
            // running.
            AppCompatDelegate.setDefaultNightMode(
                if (checked) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
            )
        }
        return root
    }
}

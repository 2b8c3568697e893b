/*
 * Runs one of four settings-screen actions chosen by an integer code. Each branch acts only while
 * the fragment is still attached to an activity. Code 0 opens language selection, 1 composes a
 * support email, 2 opens the tutorial, and any other value starts a purchase tagged "settings".
 */
package unnamed

import com.video.downloader.activity.MainActivity

class OptionsMenuAction(private val fragment: SettingsFragment, private val action: Int) : MenuAction() {

    override fun performAction() {
        when (action) {
            0 ->
                if (fragment.activity != null) {
                    (fragment.requireActivity() as MainActivity).openLanguageSelect(addToBackStack = true, isFirstOpen = false)
                }
            1 ->
                if (fragment.activity != null) {
                    // gaid is loaded from the "GAID" preference when it is unset, so the check
                    // below compares against the stored value rather than an empty one.
                    if (DevPrefs.gaid.isNullOrEmpty()) {
                        DevPrefs.gaid = DevPrefs.preferences.getString("GAID", "") ?: ""
                    }
                    var message = ""
                    // Debug info is appended as "key: value" lines only when gaid is in
                    // excludedIds; otherwise the email body stays empty.
                    if (DevPrefs.excludedIds.contains(DevPrefs.gaid)) {
                        DevPrefs.debugInfo.forEach { (key, value) ->
                            message += (key + ": " + value + "\n")
                        }
                    }
                    sendEmail(fragment.requireActivity(), "", message, arrayOf("support@mail.example"))
                }
            2 ->
                if (fragment.activity != null) {
                    (fragment.requireActivity() as MainActivity).openTutorial()
                }
            else ->
                if (fragment.activity != null) {
                    (fragment.requireActivity() as MainActivity).startPurchase(null, "settings")
                }
        }
    }
}

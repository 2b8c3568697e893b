/*
 * Handles the system back action for MainActivity using its fragmentBackStack of screen tags, and
 * rebuilds the previous screen from its tag through reopen.
 */
package unnamed

import androidx.activity.OnBackPressedCallback
import com.video.downloader.activity.MainActivity

/**
 * Back on Home (or with nothing to go back to) asks to quit when exit_confirm_popup is on, else leaves
 * the app; otherwise the previous screen opens.
 */
class BackPressedCallback(val activity: MainActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        val stack = activity.fragmentBackStack
        if (activity.currentFragment is HomeFragment || stack.size < 2) {
            if (RemoteConfig.getBoolean("exit_confirm_popup")) activity.showQuitConfirm() else activity.finish()
            return
        }
        // Drops the current screen's tag and reopens the one below, which stays on the stack; with
        // [Home, Settings, Tutorial] showing Tutorial, the stack becomes [Home, Settings] and a
        // new SettingsFragment opens.
        stack.removeAt(stack.size - 1)
        reopen(activity, stack.last())
    }

    companion object {
        /** Opens a new instance of the screen recorded under [tag]; Home for anything else. */
        fun reopen(activity: MainActivity, tag: String?) {
            // A null or unrecognized tag falls back to Home.
            when (tag) {
                "FragmentSettings" -> activity.commitFragment(SettingsFragment(), tag, false)
                "FragmentTutorial" -> activity.commitFragment(TutorialFragment(), tag, false)
                "FragmentDownloadedHistory" -> activity.commitFragment(DownloadedHistoryFragment(), tag, false)
                else -> activity.openHome("")
            }
        }
    }
}

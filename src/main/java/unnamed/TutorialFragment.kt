/*
 * Shows the tutorial screen and leaves it through its next button. Each view creation records the
 * screen. When the remote flag show_tut_native_full is on, it requests two onboarding native ads
 * and watches the ad cache for the view's lifetime. finishTutorial does nothing outside
 * MainActivity; on a first open it logs the exit and hands over to handleDownloadUrl, otherwise it
 * acts as a back press.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.all.social.video.downloader.R
import com.video.downloader.activity.MainActivity

class TutorialFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        PreferenceStore.trackScreen("TutorialScreenView")
        val root = inflater.inflate(R.layout.fragment_tutorial, container, false)
        root.findViewById<View>(R.id.tutorialNext)!!.setOnClickListener { finishTutorial() }
        if (RemoteConfig.getBoolean("show_tut_native_full")) {
            // On first open Home has not loaded the onboarding natives yet.
            AdsController.loadNativeAdDefault(inflater.context, "onboarding1", AdsConstants.nativeScreenConfigs["onboarding1"])
            AdsController.loadNativeAdDefault(inflater.context, "onboarding2", AdsConstants.nativeScreenConfigs["onboarding2"])
            // Observing with viewLifecycleOwner stops updates once the view is destroyed, so the
            // callback never reaches a discarded root.
            AdsController.manager.adCache.observe(viewLifecycleOwner, UiCallback(4, this, root))
        }
        return root
    }

    fun finishTutorial() {
        val main = activity as? MainActivity ?: return
        if (arguments?.getBoolean("isFirstOpen") == true) {
            PreferenceStore.logEvent(null, "exit_tutorial_screen")
            main.handleDownloadUrl("", false)
        } else {
            main.onBackPressedDispatcher.onBackPressed()
        }
    }
}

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

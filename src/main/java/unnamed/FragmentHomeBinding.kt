/*
 * Holds the home screen's views, found by id once when built from the fragment_home root. A
 * missing id, or a view of another type such as urlInput not being a UrlInputView, fails at
 * construction rather than at first use. inflate passes parent and attach to LayoutInflater
 * unchanged, so attach true adds the root to parent.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.all.social.video.downloader.R

class FragmentHomeBinding(val root: View) {
    val container: FrameLayout = root.findViewById(R.id.container)
    val urlInput: UrlInputView = root.findViewById(R.id.urlInput)
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)
    val historyButton: TextView = root.findViewById(R.id.historyButton)
    val tutorialButton: View = root.findViewById(R.id.tutorialButton)
    val homeButton: View = root.findViewById(R.id.homeButton)
    val settingsButton: View = root.findViewById(R.id.settingsButton)
    val loginButton: View = root.findViewById(R.id.loginButton)
    val downloadFab: View = root.findViewById(R.id.downloadFab)
    val pasteButton: View = root.findViewById(R.id.pasteButton)
    val demoVideoCard: View = root.findViewById(R.id.demoVideoCard)
    val premiumIcon: ImageView = root.findViewById(R.id.premiumIcon)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            FragmentHomeBinding(inflater.inflate(R.layout.fragment_home, parent, attach))
    }
}

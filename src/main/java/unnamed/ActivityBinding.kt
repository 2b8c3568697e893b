/*
 * Holds an activity's root view and looks up its fragment container once, at construction. A
 * layout without that id makes the constructor throw.
 */
package unnamed

import android.view.View
import android.widget.FrameLayout
import com.all.social.video.downloader.R

class ActivityBinding(val root: View) {
    val fragmentContainer: FrameLayout = root.findViewById<FrameLayout>(R.id.fragmentContainer)!!
}

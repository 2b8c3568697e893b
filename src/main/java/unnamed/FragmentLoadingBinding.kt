/*
 * Wraps fragment_loading's single loadingText view, found with !!, so a layout without it fails
 * when inflated.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.all.social.video.downloader.R

class FragmentLoadingBinding(val root: View) {
    val loadingText: TextView = root.findViewById<TextView>(R.id.loadingText)!!

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            FragmentLoadingBinding(inflater.inflate(R.layout.fragment_loading, parent, attach))
    }
}

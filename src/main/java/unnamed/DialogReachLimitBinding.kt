/*
 * View binding for the reach-limit dialog: the constructor looks up each view once, and a missing
 * id throws because the properties are non-null.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.all.social.video.downloader.R

class DialogReachLimitBinding(val root: View) {
    val titleText: TextView = root.findViewById(R.id.titleText)
    val messageText: TextView = root.findViewById(R.id.messageText)
    val watchAdsLabel: TextView = root.findViewById(R.id.watchAdsLabel)
    val removeAdsLabel: TextView = root.findViewById(R.id.removeAdsLabel)
    val closeButton: View = root.findViewById(R.id.closeButton)
    val watchAdsButton: View = root.findViewById(R.id.watchAdsButton)
    val removeAdsButton: View = root.findViewById(R.id.removeAdsButton)

    companion object {
        // With attach true and a parent, the inflater returns the parent, so the lookups then
        // search the parent's whole tree.
        fun inflate(inflater: LayoutInflater, layoutId: Int, parent: ViewGroup?, attach: Boolean) =
            DialogReachLimitBinding(inflater.inflate(layoutId, parent, attach))
    }
}

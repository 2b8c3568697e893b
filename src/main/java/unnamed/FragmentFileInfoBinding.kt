/*
 * Looks up each view of fragment_file_info once by id from the inflated root; inflate hands parent
 * and attach straight to LayoutInflater, and an id missing from the layout fails at construction.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.all.social.video.downloader.R

class FragmentFileInfoBinding(val root: View) {
    val titleText: TextView = root.findViewById(R.id.titleText)
    val subtitleText: TextView = root.findViewById(R.id.subtitleText)
    val sizeText: TextView = root.findViewById(R.id.sizeText)
    val durationText: TextView = root.findViewById(R.id.durationText)
    val codecText: TextView = root.findViewById(R.id.codecText)
    val resolutionText: TextView = root.findViewById(R.id.resolutionText)
    val renameButton: View = root.findViewById(R.id.renameButton)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            FragmentFileInfoBinding(inflater.inflate(R.layout.fragment_file_info, parent, attach))
    }
}

/*
 * Builds the history screen from a DownloadListAdapter and wires its callbacks to DownloadQueue:
 * open in the player, info through DownloadItemAction, and removal that also deletes the file.
 * container is assigned in onCreateView, so calling getContainerView before that throws.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.all.social.video.downloader.R

/** The finished downloads: open, file info, delete. */
class DownloadedHistoryFragment : BaseFragment() {
    lateinit var container: FrameLayout

    override fun getContainerView(): ViewGroup = container

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        PreferenceStore.trackScreen("HistoryScreenView")
        val root = inflater.inflate(R.layout.fragment_history, container, false)
        this.container = root.findViewById(R.id.container)
        val queue = AppContainer.getInstance().downloadQueue()
        val recyclerView = root.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = DownloadListAdapter(queue, recyclerView, 1, false)
        adapter.itemClickListener = { queue.openItem(requireContext(), it) }
        adapter.infoClickListener = DownloadItemAction(this, queue, 1)
        adapter.cancelListener = { queue.removeItem(it, true) }
        adapter.setup()
        adapter.refresh()
        recyclerView.adapter = adapter
        return root
    }

    /**
     * The adapter's listener and the RecyclerView's adapter are cleared before the view goes, so
     * neither keeps a link into the destroyed view.
     */
    override fun onDestroyView() {
        val recyclerView = view?.findViewById<RecyclerView>(R.id.recyclerView)
        (recyclerView?.adapter as? DownloadListAdapter)?.downloadListener = null
        recyclerView?.adapter = null
        super.onDestroyView()
    }
}

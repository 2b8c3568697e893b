/*
 * Shows the queue's downloads as rows with status, progress and buttons. setup attaches a layout
 * manager and installs an observer that calls refresh on every change to the queue's list; refresh
 * takes a snapshot of that list, filtered in mode 1, and redraws every row. Rows report clicks
 * through the nullable listeners, which the adapter never sets itself.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.all.social.video.downloader.R

/** Downloads of the queue; mode 0 lists all of them (home), mode 1 the finished ones (history). */
class DownloadListAdapter(
    val queue: DownloadQueue,
    val recyclerView: RecyclerView,
    var mode: Int,
    val selectable: Boolean
) : RecyclerView.Adapter<DownloadListAdapter.Holder>(), PendingAction {

    var itemClickListener: ((DownloadItem) -> Unit)? = null
    var itemActionListener: ((DownloadItem) -> Unit)? = null
    var retryListener: ((DownloadItem) -> Unit)? = null
    var cancelListener: ((DownloadItem) -> Unit)? = null
    var infoClickListener: ((DownloadItem) -> Unit)? = null
    var items: List<DownloadItem> = emptyList()

    /** Watches the queue's list; setting null stops watching. */
    var downloadListener: Observer<ArrayList<DownloadItem>>? = null
        set(value) {
            // Removes the previous observer before adding the new one, so the queue never holds
            // two; observeForever is not tied to any lifecycle, so the owner must clear this to
            // stop updates.
            field?.let { queue.downloadsLiveData.removeObserver(it) }
            field = value
            value?.let { queue.downloadsLiveData.observeForever(it) }
        }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tvItemTitle)
        val status: TextView = view.findViewById(R.id.tvItemStatus)
        val progress: ProgressBar = view.findViewById(R.id.pbItemProgress)
        val action: TextView = view.findViewById(R.id.btnItemAction)
        val cancel: TextView = view.findViewById(R.id.btnItemCancel)
        val info: TextView = view.findViewById(R.id.btnItemInfo)
    }

    fun setup() {
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        downloadListener = Observer { refresh() }
    }

    fun refresh() {
        val all = queue.downloadsLiveData.value ?: emptyList<DownloadItem>()
        // Both branches build a new list, so items stays fixed until the next refresh.
        items = if (mode == 1) all.filter { it.isDownloaded() } else ArrayList(all)
        notifyDataSetChanged()
    }

    override fun execute() = refresh()

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_download, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // stateOrdinal indexes DownloadState, so a value outside the enum throws here.
        val state = DownloadState.values()[item.stateOrdinal]
        // Finished rows show 100; others take the live task's progress, or 0 when the queue has no
        // task for the id. A paused item at 42 shows "paused 42%", a bar at 42 and a Resume
        // button.
        val percent = if (state == DownloadState.COMPLETED) 100 else queue.tasks[item.id]?.progress ?: 0
        holder.title.text = item.title.ifEmpty { item.name }
        holder.status.text = "${state.name.lowercase()} $percent%"
        holder.progress.progress = percent
        holder.progress.visibility = if (state == DownloadState.COMPLETED) View.GONE else View.VISIBLE
        // Click lambdas capture the item bound now but read the listener at click time, so
        // listeners set after binding still fire.
        holder.itemView.setOnClickListener { itemClickListener?.invoke(item) }
        holder.cancel.setOnClickListener { cancelListener?.invoke(item) }
        holder.info.visibility = if (state == DownloadState.COMPLETED) View.VISIBLE else View.GONE
        holder.info.setOnClickListener { infoClickListener?.invoke(item) }
        holder.action.visibility = if (state == DownloadState.COMPLETED) View.GONE else View.VISIBLE
        holder.action.setText(
            when (state) {
                DownloadState.FAILED -> R.string.ui_retry
                DownloadState.PAUSED -> R.string.ui_resume
                else -> R.string.ui_pause
            }
        )
        // FAILED rows go to retryListener; every other visible state uses itemActionListener.
        holder.action.setOnClickListener {
            if (state == DownloadState.FAILED) retryListener?.invoke(item) else itemActionListener?.invoke(item)
        }
    }
}

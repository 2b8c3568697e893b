/*
 * Binds each download format to a row showing its quality, resolution and MIME type, plus a size
 * label. A tap on the row goes to clickHandler, and a tap on the row's button goes to
 * downloadClick. Sizes in sizes, keyed by item id, take precedence over the item's own size.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.all.social.video.downloader.R

/** The formats of a link; a row or its button starts that format's download. */
class QualityAdapter(
    val queue: DownloadQueue,
    val items: List<DownloadItem>,
    val downloadClick: (Any?) -> Unit
) : RecyclerView.Adapter<QualityAdapter.Holder>() {

    var clickHandler: QualityClickHandler? = null
    /**
     * A value that is not a Long is ignored, and the item's own size is used instead.
     */
    var sizes: Map<String, Any> = emptyMap()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val quality: TextView = view.findViewById(R.id.tvQuality)
        val size: TextView = view.findViewById(R.id.tvSize)
        val download: View = view.findViewById(R.id.btnDownload)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_quality, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // Empty parts are dropped, so "720p", "" and "video/mp4" join as "720p · video/mp4".
        holder.quality.text = listOf(item.quality, item.resolution, item.mimeType).filter { it.isNotEmpty() }.joinToString(" · ")
        val size = sizes[item.id] as? Long ?: item.size
        val res = holder.itemView.resources
        holder.size.text = when {
            // Sizes use decimal units: 2_500_000 shows 2.5 in the MB format and 2_500 shows 2 in
            // the KB format. A zero or negative size shows nothing.
            size >= 1_000_000 -> String.format(res.getString(R.string.file_size_mb), size / 1_000_000f)
            size >= 1000 -> String.format(res.getString(R.string.file_size_kb), (size / 1000).toInt())
            size > 0 -> String.format(res.getString(R.string.file_size_b), size.toInt())
            else -> ""
        }
        // While clickHandler is null, taps on the row do nothing.
        holder.itemView.setOnClickListener { clickHandler?.invoke(item) }
        holder.download.setOnClickListener { downloadClick(item) }
    }
}

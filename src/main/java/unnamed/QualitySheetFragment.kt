/*
 * A bottom sheet that lists the download formats of parsed media and fills a header with the
 * thumbnail, uploader avatar, name, title and duration. onCreateView connects a QualityAdapter to
 * the shared download manager and observes mapLiveData through ValueUpdateAction code 3. It then
 * queues one ItemSizeTask per item on the manager's executor, and each task receives the same map.
 * The header is filled only when items is non-empty.
 */
package unnamed

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.all.social.video.downloader.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

class QualitySheetFragment(
    val items: List<DownloadItem>,
    val expanded: Boolean
) : BaseBottomSheetFragment() {

    lateinit var rvQuality: RecyclerView
    /**
     * The map starts out empty rather than null, so the !! read in onCreateView cannot fail on a
     * fresh instance.
     */
    val mapLiveData = MutableLiveData<HashMap<String, Any>>(HashMap())

    /**
     * The framework uses this no-argument constructor to recreate the sheet. It yields an empty
     * list, so only the list is wired and the header is skipped.
     */
    constructor() : this(emptyList(), false)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = layoutInflater.inflate(R.layout.bottom_sheet_download, container, false)
        rvQuality = view.findViewById(R.id.rvQuality)

        val downloadBtnClick = FormatDownloadAction(this, 2)

        val downloadManager = AppContainer.getInstance().getDownloadManager()

        val qualityAdapter =
            QualityAdapter(downloadManager, items, downloadBtnClick)

        rvQuality.adapter = qualityAdapter
        rvQuality.layoutManager = LinearLayoutManager(context)


        val queue = AppContainer.getInstance().getDownloadManager()

        qualityAdapter.clickHandler = QualityClickHandler(this, queue)

        val observer = ValueUpdateAction(this, 3)

        mapLiveData.observe(this, ObserverAdapter(0, observer))
        val currentMap = mapLiveData.value!!

        // Every size task gets the same map instance read just above and runs on the download
        // manager's executor.
        for (item in items) {
            val onSize = ItemSizeTask(item, currentMap, this, 0)
            queue.executor.execute(RunnableTask(onSize, queue, item, 12))
        }

        if (items.isEmpty()) {
            return view
        }

        // Header shows the first item with a thumbnail, else one with a description, else the first one
        val firstItem = when {
            // A thumbnail wins over a title. For example, with A (no thumbnail, title "x") and B
            // (thumbnail), B is chosen even though A comes first.
            items.firstOrNull { it.thumbLink.isNotEmpty() } != null -> items.firstOrNull { it.thumbLink.isNotEmpty() }!!

            items.firstOrNull { it.title.isNotEmpty() } != null -> items.firstOrNull { it.title.isNotEmpty() }!!

            else -> items.first()
        }

        val requestOptions = RequestOptions()
            .transform(MultiTransformation(CenterCrop(), RoundedCorners(resources.getDimensionPixelSize(R.dimen.image_rounded_corner))))
        val finalUrl = firstItem.thumbLink
        // A null uploaderId becomes an empty string, which skips the avatar load below.
        val profileUrl = firstItem.uploaderId ?: ""
        if (finalUrl.isNotEmpty()) {
            val requestManager = Glide.with(requireContext())
            requestManager.`as`(Drawable::class.java)
                .load(finalUrl).apply(requestOptions)
                .into(view.findViewById<ImageView>(R.id.ivThumbnail))
        }

        if (profileUrl.isNotEmpty()) {
            val requestManager = Glide.with(requireContext())
            requestManager.`as`(Drawable::class.java)
                .load(profileUrl).transform(CircleCrop())
                .into(view.findViewById<ImageView>(R.id.ivUserProfile))
        }

        view.findViewById<TextView>(R.id.tvUserName).text = firstItem.uploader
        view.findViewById<TextView>(R.id.tvDesc).text = firstItem.title

        val duration = view.findViewById<TextView>(R.id.tvDuration)
        // Set duration if available
        if (firstItem.duration > 0) {
            duration.visibility = View.VISIBLE
            duration.text = TimeUtils.formatDuration(firstItem.duration)
        } else {
            duration.visibility = View.GONE
        }

        return view
    }
}

/*
 * Dispatches HomeFragment's list clicks and observed values by kind. The kinds open, retry or
 * remove a download, show an interstitial, fill the URL box, submit a link, refresh the list, and
 * label the history button with a count. Submitting checks the link and hands supported ones to
 * HomeViewModel, which resolves them and reports back through its liveData.
 */
package unnamed

import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.all.social.video.downloader.R

/** Home's list and LiveData actions; kind picks the branch, value is the item or the new value. */
class HomeFragmentAction(val fragment: HomeFragment, val kind: Int, val queue: DownloadQueue?) : (Any?) -> Unit,
    (DownloadItem, DownloadState, String?) -> Unit {

    constructor(fragment: HomeFragment, queue: DownloadQueue) : this(fragment, 0, queue)

    constructor(fragment: HomeFragment, kind: Int) : this(fragment, kind, null)

    /**
     * Falls back to the app-wide queue when none was passed, as with the kind-only constructor.
     */
    private fun queue() = queue ?: AppContainer.getInstance().downloadQueue()

    /**
     * The status callback ignores state and error and treats the item like a single value.
     */
    override fun invoke(item: DownloadItem, state: DownloadState, error: String?) = invoke(item)

    override fun invoke(value: Any?) {
        when (kind) {
            // Only finished downloads open; clicks on other items do nothing.
            0 -> (value as DownloadItem).let { if (it.isDownloaded()) queue().openItem(fragment.requireContext(), it) }
            1 -> queue().retryItem(value as DownloadItem)
            2 -> queue().removeItem(value as DownloadItem, true)
            4 -> if (value == true) fragment.activity?.let { InterstitialAds.showInterstitial(it, "download_button") }
            5 -> (value as String?)?.takeIf { it.isNotEmpty() }?.let {
                fragment.binding.urlInput.setText(it)
                fragment.urlData.value = it
            }
            6 -> submit(value as String)
            // runOnUiThread runs the refresh at once on the main thread and posts it from any
            // other thread; with no activity nothing happens.
            9 -> fragment.activity?.runOnUiThread { refreshList(fragment) }
            10 -> {
                val count = value as Long
                val label = fragment.getString(R.string.ui_history)
                // Example: count 3 gives "label (3)"; a count of zero shows the bare label.
                fragment.binding.historyButton.text = if (count > 0) "$label ($count)" else label
            }
        }
    }

    private fun submit(url: String) {
        val model = ViewModelProvider(fragment).get(HomeViewModel::class.java)
        // A re-delivered value (same String object) after the view is recreated is not resolved again.
        if (model.lastUrl === url) return
        model.lastUrl = url
        val message = when {
            url.isEmpty() -> R.string.ui_empty_link
            !SourceResolver.isSupported(url) -> R.string.ui_unsupported_link
            else -> {
                model.resolve(url)
                // Returning here skips the toast; the result arrives later through the model's
                // liveData.
                return
            }
        }
        Toast.makeText(fragment.requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /** Redraws Home's download list while its view exists. */
        fun refreshList(fragment: HomeFragment) {
            (fragment.view?.let { fragment.binding.recyclerView.adapter } as? DownloadListAdapter)?.refresh()
        }
    }
}

/*
 * Passes false as enqueue's second argument, and enqueues before the interstitial, so the download
 * is queued whether or not the ad shows.
 */
package unnamed

import com.video.downloader.activity.MainActivity

/** Enqueues the item once the user accepts downloading over mobile data. */
class DownloadCallback(
    val queue: DownloadQueue,
    val item: DownloadItem,
    val activity: MainActivity,
    val showInter: Boolean
) : () -> Unit {
    override fun invoke() {
        queue.enqueue(item, false)
        if (showInter) InterstitialAds.showInterstitial(activity, "enqueue_download")
    }
}

/*
 * Runs commit first, then shows an interstitial whose placement tag gets the prefix first_open_
 * only when isFirstOpen is true. A null isFirstOpen counts as false.
 */
package unnamed

import com.video.downloader.activity.MainActivity

class ShowInterstitialRunnable(
    val isFirstOpen: Boolean?,
    val tag: String,
    val activity: MainActivity,
    val commit: () -> Unit,
    val kind: Int
) : Runnable {
    override fun run() {
        commit()
        InterstitialAds.showInterstitial(activity, if (isFirstOpen == true) "first_open_$tag" else tag)
    }
}

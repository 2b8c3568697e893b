/*
 * Runs when a format is picked in QualitySheetFragment: resets the daily counter on a new day,
 * then either shows ReachLimitDialogFragment or starts the download. Nothing happens unless the
 * fragment is attached to a MainActivity.
 */
package unnamed

import android.text.format.DateUtils
import com.video.downloader.activity.MainActivity

/** kind 2: a chosen format is downloaded, behind the premium-quality gate and the daily free limit. */
class FormatDownloadAction(val fragment: QualitySheetFragment, val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        val item = value as DownloadItem
        val activity = fragment.activity as? MainActivity ?: return
        // No billingManager counts as not premium.
        val premium = activity.billingManager?.isPremium() == true
        // The free count starts again on a new day.
        if (!DateUtils.isToday(PreferenceStore.dailyDownloadTime)) {
            PreferenceStore.dailyDownloadTime = System.currentTimeMillis()
            PreferenceStore.putLong("daily_download_time", PreferenceStore.dailyDownloadTime)
            PreferenceStore.dailyDownloadCount = 0L
            PreferenceStore.putLong("daily_download_count", 0L)
        }
        // The resolution gate comes first, so a free user picking a high resolution gets dialog
        // variant 1 even with downloads left.
        if (!premium && ResolutionParser.isAboveMinResolution(item)) {
            ReachLimitDialogFragment(item, 1).show(activity.supportFragmentManager, "DialogReachLimit")
        } else if (!premium && PreferenceStore.dailyDownloadCount >= RemoteConfig.getInt("free_daily_download")) {
            ReachLimitDialogFragment(item).show(activity.supportFragmentManager, "DialogReachLimit")
        } else {
            activity.startDownload(item, true)
        }
    }
}

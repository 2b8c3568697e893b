/*
 * Handles the reach-limit dialog's buttons. Each one first dismisses the dialog; then kind 1 keeps
 * the item as MainActivity's pending download and shows a rewarded ad, and kind 2 starts a
 * purchase with source "reach_limit".
 */
package unnamed

import android.view.View
import com.video.downloader.activity.MainActivity

/** kind 0: close; 1: watch an ad; 2: remove ads (the purchase flow); both keep the item for after them. */
class ReachLimitClickListener(val dialog: ReachLimitDialogFragment, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The activity is read before dismissing, while the dialog is still attached to it.
        val activity = dialog.activity
        dialog.dismissAllowingStateLoss()
        when (kind) {
            1 -> (activity as? MainActivity)?.let {
                it.pendingDownloadItem = dialog.downloadItem
                AdsController.showRewardedAd(it)
            }
            2 -> (activity as? MainActivity)?.startPurchase(dialog.downloadItem, "reach_limit")
        }
    }
}

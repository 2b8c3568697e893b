/*
 * Click handler for download rows, where value must be a DownloadItem or the cast throws. Kind 0
 * passes whether the item is paused to AdCallback kind 5; any other kind opens file info, but only
 * when the fragment is attached to a MainActivity.
 */
package unnamed

import com.video.downloader.activity.MainActivity

/** kind 0: pause or resume a running item; kind 1: open a finished item's file info. */
class DownloadItemAction(val fragment: BaseFragment, val queue: DownloadQueue, val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        val item = value as DownloadItem
        if (kind == 0) {
            AdCallback(5, queue, item).invoke(item.stateOrdinal == DownloadState.PAUSED.ordinal)
            return
        }
        val activity = fragment.activity as? MainActivity ?: return
        activity.commitFragment(FileInfoFragment(item), "FragmentFileInfo")
    }
}

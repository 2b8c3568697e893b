/*
 * Confirmation dialog for item: the title shows the item's title, the positive button runs
 * onConfirm, and cancel only dismisses. A DownloadCallback matches onConfirm's type.
 */
package unnamed

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.all.social.video.downloader.R

class ConfirmCellularDialog(val item: DownloadItem, val onConfirm: () -> Unit) : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(item.title)
            .setMessage(R.string.shellb_cellular_message)
            .setPositiveButton(R.string.shellb_download) { _, _ -> onConfirm() }
            .setNegativeButton(R.string.shellb_cancel, null)
            .create()
}

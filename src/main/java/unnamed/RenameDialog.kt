/*
 * Shows a text field prefilled with the item's name minus its extension. OK trims the input, and
 * rename then moves the file on the download queue's executor, keeping the old extension. On
 * success the item's path and name are updated, saved through the queue's dao, and onRenamed is
 * posted to the main thread.
 */
package unnamed

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.all.social.video.downloader.R
import java.io.File

/** Renames a finished download's file (keeping its extension); onRenamed gets the updated item. */
class RenameDialog(val item: DownloadItem? = null) : DialogFragment() {
    var onRenamed: ((Any?) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val input = EditText(requireContext())
        input.setText(item?.name?.substringBeforeLast('.'))
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.ui_rename)
            .setView(input)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ -> rename(input.text.toString().trim()) }
            .create()
    }

    fun rename(newName: String) {
        val item = item ?: return
        // An empty name, or no item, leaves everything unchanged.
        if (newName.isEmpty()) return
        val queue = AppContainer.getInstance().downloadQueue()
        // Captured here so the background task calls the listener that was set at the moment of
        // renaming.
        val callback = onRenamed
        queue.executor.execute {
            val file = File(item.path)
            val ext = item.name.substringAfterLast('.', "")
            // Example: "clip.mp4" renamed to "trip" becomes "trip.mp4" in the same folder. A name
            // with no dot gets no extension.
            val target = File(file.parentFile, if (ext.isEmpty()) newName else "$newName.$ext")
            // When renameTo fails, the item is not changed and no callback runs.
            if (file.renameTo(target)) {
                item.path = target.path
                item.name = target.name
                queue.dao.upsert(item)
                android.os.Handler(android.os.Looper.getMainLooper()).post { callback?.invoke(item) }
            }
        }
    }
}

/*
 * Asks the user to confirm quitting. The positive button finishes the hosting activity, and the
 * negative button has a null listener, so it only dismisses the dialog.
 */
package unnamed

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.all.social.video.downloader.R

class QuitConfirmDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.shellb_quit_message)
            .setPositiveButton(R.string.shellb_quit) { _, _ -> requireActivity().finish() }
            .setNegativeButton(R.string.shellb_cancel, null)
            .create()
}

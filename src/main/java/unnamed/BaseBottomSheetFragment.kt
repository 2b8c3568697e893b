/*
 * Subclasses inherit the window placement applied in onStart.
 */
package unnamed

import android.view.Gravity
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/** A dialog fragment pinned to the bottom of the screen at full width. */
open class BaseBottomSheetFragment : DialogFragment() {
    /**
     * Runs after super.onStart, when the dialog and its window exist; if there is no dialog or
     * window, nothing changes.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}

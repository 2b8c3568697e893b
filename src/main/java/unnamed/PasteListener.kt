/*
 * A click handler that pastes clipboard text into HomeFragment; kind is only stored.
 */
package unnamed

import android.view.View

class PasteListener(val fragment: HomeFragment, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.pasteFromClipboard(false)
    }
}

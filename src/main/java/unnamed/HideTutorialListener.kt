/*
 * Click handler that removes the clicked view from layout by setting it to GONE.
 */
package unnamed

import android.view.View

class HideTutorialListener : View.OnClickListener {
    override fun onClick(v: View?) {
        v?.visibility = View.GONE
    }
}

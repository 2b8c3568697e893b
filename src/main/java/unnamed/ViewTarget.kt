/*
 * Gives a view's on-screen rectangle: a view at (10, 20) that is 100 by 50 gives left 10, top 20,
 * right 110 and bottom 70.
 */
package unnamed

import android.graphics.Rect
import android.view.View

class ViewTarget(val view: View) {
    /** The view's rectangle on screen. */
    fun bounds(): Rect {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }
}

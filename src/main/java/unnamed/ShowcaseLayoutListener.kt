/*
 * As a global layout listener, it invalidates the overlay on every layout pass so that
 * dispatchDraw recomputes where the target is.
 */
package unnamed

import android.view.ViewTreeObserver

/** Redraws the showcase when the layout changes, so the circle follows its target. */
class ShowcaseLayoutListener(val view: ShowcaseView, val kind: Int) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        view.invalidate()
    }
}

/*
 * Fades a view in from alpha 0 after making it visible, or fades it out to alpha 0 and then runs
 * end; subclasses may override fadeIn.
 */
package unnamed

import android.view.View

/** Showcase animation factory: fades the overlay in and out. */
open class FadeAnimationFactory(val kind: Int) {
    open fun fadeIn(view: View, duration: Long) {
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(duration).start()
    }

    fun fadeOut(view: View, duration: Long, end: Runnable) {
        view.animate().alpha(0f).setDuration(duration).withEndAction(end).start()
    }
}

/*
 * target must be a PaywallPage, or run throws ClassCastException; kind is not read.
 */
package unnamed

import android.view.View

/** Kind 14: reveals the paywall's close button with a fade. */
class DelayedReveal(val kind: Int, val target: Any, val view: View) : Runnable {
    override fun run() {
        (target as PaywallPage).revealView(view, animate = true)
    }
}

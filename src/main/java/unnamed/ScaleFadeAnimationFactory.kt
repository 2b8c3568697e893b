/*
 * Starts the view at 80% size and scales it to full over the same duration as the parent's fade,
 * so the two animations finish together.
 */
package unnamed

import android.view.View

/** Showcase animation factory for circle mode: grows the overlay in while fading. */
class ScaleFadeAnimationFactory(kind: Int) : FadeAnimationFactory(kind) {
    override fun fadeIn(view: View, duration: Long) {
        view.scaleX = 0.8f
        view.scaleY = 0.8f
        view.animate().scaleX(1f).scaleY(1f).setDuration(duration).start()
        super.fadeIn(view, duration)
    }
}

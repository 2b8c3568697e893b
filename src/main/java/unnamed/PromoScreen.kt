/*
 * Lets a screen expose the promo view it hides once premium is owned.
 */
package unnamed

import android.view.View

/** A screen with a premium promo that hides while premium is owned. */
interface PromoScreen {
    val binding: Binding

    interface Binding {
        val premiumPromo: View
    }
}

/*
 * Anything that can supply the view it shows.
 */
package unnamed

import android.view.View

interface ViewHost {
    val view: View
}

/*
 * Window helpers for the paywall dialog. BackAwareDialog routes back presses through an
 * OnBackPressedDispatcher, so callbacks such as PaywallBackCallback can intercept them.
 * InsetsController sets light or dark system bar icons, and WindowApi29Helper turns off the
 * navigation bar scrim.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.view.View
import android.view.Window
import androidx.activity.OnBackPressedDispatcher
import androidx.annotation.RequiresApi
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

/** A dialog whose back presses go through an OnBackPressedDispatcher. */
class BackAwareDialog(context: Context, theme: Int) : Dialog(context, theme) {
    /**
     * The fallback runs only when no enabled callback takes the press, and it then cancels the
     * dialog.
     */
    val onBackPressedDispatcher = OnBackPressedDispatcher { cancel() }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = onBackPressedDispatcher.onBackPressed()
}

class DecorViewHolder(val view: View)

/** Light or dark system bar icons for a window (one class under the names PaywallPage uses per API level). */
class InsetsController(window: Window, decor: DecorViewHolder, val kind: Int) {
    private val compat: WindowInsetsControllerCompat = WindowCompat.getInsetsController(window, decor.view)!!

    /**
     * Passing true gives dark icons, for use on a light bar background.
     */
    fun setLightStatusBars(light: Boolean) = compat.setAppearanceLightStatusBars(light)

    fun setLightNavigationBars(light: Boolean) = compat.setAppearanceLightNavigationBars(light)
}

typealias ControllerApi35 = InsetsController

typealias ControllerApi30 = InsetsController

typealias ControllerApi26 = InsetsController

object WindowApi29Helper {
    /** No contrast scrim behind the navigation bar. */
    @RequiresApi(Build.VERSION_CODES.Q)
    @JvmStatic
    fun configureNavigationBar(window: Window) {
        // Turning off contrast enforcement lets content show through a transparent navigation bar.
        window.isNavigationBarContrastEnforced = false
    }
}

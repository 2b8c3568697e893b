/*
 * Wraps an inflated content view in its binding object; only activity_main has one, and any other
 * layout, a null parent or a missing child gives null.
 */
package unnamed

import android.view.ViewGroup
import com.all.social.video.downloader.R

object BindingUtils {
    /** Binds the view that setContentView added at [startChild] of [parent]. */
    fun bind(parent: ViewGroup?, startChild: Int, layoutId: Int): Any? {
        val root = parent?.getChildAt(startChild) ?: return null
        return if (layoutId == R.layout.activity_main) ActivityBinding(root) else null
    }
}

/*
 * Replaces the container's fragment unless the activity is finishing or destroyed, then records
 * the tag so that fragmentBackStack holds each tag at most once.
 */
package unnamed

import com.all.social.video.downloader.R
import com.video.downloader.activity.MainActivity
import androidx.fragment.app.Fragment

/** Shows [fragment] in the activity's container and records [tag] on its manual back stack. */
class ShowFragmentAction(val activity: MainActivity, val fragment: Fragment, val tag: String) : () -> Unit {
    override fun invoke() {
        if (activity.isDestroyed || activity.isFinishing) return
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment, tag)
            .commitAllowingStateLoss()
        activity.currentFragment = fragment
        val stack = activity.fragmentBackStack
        val index = stack.indexOf(tag)
        // Showing a tag that is already on the stack drops that tag and everything after it before
        // it is re-added, e.g. [home, a, b] showing a gives [home, a].
        if (index >= 0) stack.subList(index, stack.size).clear()
        stack.add(tag)
    }
}

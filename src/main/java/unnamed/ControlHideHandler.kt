/*
 * Main-thread handler for a player control view: any message hides the lock-screen button and
 * makes the view clickable again, but only while the player view's controller is disabled; a null
 * playerView does nothing.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import com.all.social.video.downloader.R
import com.video.downloader.player.view.PlayExtControlView

class ControlHideHandler(val view: PlayExtControlView) : Handler(Looper.getMainLooper()) {
    override fun handleMessage(msg: Message) {
        if (view.playerView?.useController == false) {
            view.findCachedView(R.id.btnLockScreen)?.visibility = View.GONE
            view.isClickable = true
        }
    }
}

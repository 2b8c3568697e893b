/*
 * Sets up a channel before it is registered: no launcher badge and full content on the lock
 * screen; register then hands the channel to the manager.
 */
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager

object NotificationChannelUtils {
    @JvmStatic
    fun applyDefaults(channel: NotificationChannel) {
        channel.setShowBadge(false)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }

    @JvmStatic
    fun register(nm: NotificationManager, channel: NotificationChannel) {
        nm.createNotificationChannel(channel)
    }
}

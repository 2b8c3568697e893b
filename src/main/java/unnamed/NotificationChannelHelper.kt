/*
 * Manages the single download progress channel: it creates the channel with low importance, sets
 * its description, and deletes older download channels.
 */
package unnamed

import android.app.NotificationChannel
import android.app.NotificationManager

object NotificationChannelHelper {
    const val CHANNEL_ID = "DownloadProgress"

    @JvmStatic
    fun removeLegacyChannels(nm: NotificationManager) {
        for (channel in nm.notificationChannels) {
            // Deletes every channel whose id starts with "Download" except the current one; for
            // example, "Downloads" is removed while "DownloadProgress" stays.
            if (channel.id != CHANNEL_ID && channel.id.startsWith("Download")) nm.deleteNotificationChannel(channel.id)
        }
    }

    @JvmStatic
    fun create(name: String): NotificationChannel =
        NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW)

    @JvmStatic
    fun setDescription(channel: NotificationChannel, description: String) {
        channel.description = description
    }
}

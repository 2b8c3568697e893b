/*
 * Silences a notification channel by removing its sound and vibration; Android ignores such
 * changes once a channel is registered, so they must be applied before the channel is created.
 */
package unnamed

import android.app.NotificationChannel

object ChannelConfigurator {
    @JvmStatic
    fun configureSound(channel: NotificationChannel) {
        channel.setSound(null, null)
    }

    @JvmStatic
    fun configureVibration(channel: NotificationChannel) {
        channel.enableVibration(false)
    }
}

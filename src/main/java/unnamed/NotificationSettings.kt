/*
 * Each new instance replaces the static instance, so the most recently built one wins;
 * hasPermission checks whether the app's notifications are enabled.
 */
package unnamed

import android.content.Context
import androidx.core.app.NotificationManagerCompat

class NotificationSettings(val context: Context) {
    init {
        instance = this
    }

    companion object {
        var instance: NotificationSettings? = null

        fun hasPermission(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
}

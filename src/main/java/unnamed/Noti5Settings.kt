package unnamed

import android.content.Context
import androidx.core.app.NotificationManagerCompat

class Noti5Settings(val context: Context) {
    init {
        config = this
    }

    companion object {
        var config: Noti5Settings? = null

        fun hasPermission(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
}

/*
 * Promotes a service to the foreground with notification id 42 and the data-sync service type.
 */
package unnamed

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

object ForegroundCompat {
    @JvmStatic
    fun startForeground(service: Service, notification: Notification) {
        service.startForeground(42, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }
}

/*
 * Ends the service and removes its notification only when activeDownloads, read under its own
 * lock, is empty; a failing stopForeground does not prevent stopSelf.
 */
package unnamed

import com.video.downloader.service.DownloadForegroundService

class ForegroundStopTask(val service: DownloadForegroundService, val kind: Int) : Runnable {
    override fun run() {
        val active = DownloadForegroundService.activeDownloads
        if (synchronized(active) { active.isEmpty() }) {
            try {
                service.stopForeground(android.app.Service.STOP_FOREGROUND_REMOVE)
            } catch (ignored: Throwable) {
            }
            service.stopSelf()
        }
    }
}

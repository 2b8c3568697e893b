/*
 * Singleton access point to the application object and its download queue; both queue getters
 * return the running application's repository, and application() throws NullPointerException if
 * appInstance is not set yet.
 */
package unnamed

import com.video.downloader.VideoDownloaderApplication

class AppContainer private constructor() {
    fun downloadQueue(): DownloadQueue = application().getRepository()

    fun getDownloadManager(): DownloadQueue = downloadQueue()

    companion object {
        private val INSTANCE = AppContainer()

        @JvmStatic
        fun getInstance(): AppContainer = INSTANCE

        @JvmStatic
        fun application(): VideoDownloaderApplication = VideoDownloaderApplication.appInstance!!
    }
}

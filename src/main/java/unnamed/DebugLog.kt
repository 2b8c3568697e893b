/*
 * App-wide logging switch and tag: log(String) writes debug lines only when doLog is set and
 * prints "null" for null, while log(Throwable) always writes a warning.
 */
package unnamed

import android.util.Log

object DebugLog : ConfigDefaultsSource {
    @JvmField var TAG = "VideoDownloader"
    @JvmField var doLog = false
    @JvmField var ffmpegModule: FfmpegModule? = ffmpeg.FfmpegStandIn()

    @JvmStatic fun log(message: String?) {
        if (doLog) Log.d(TAG, message ?: "null")
    }

    @JvmStatic fun log(e: Throwable) {
        Log.w(TAG, e)
    }

    override fun defaults(): Map<String, Any> = emptyMap()
}

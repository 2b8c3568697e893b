/*
 * Logs info lines under the PlayCore tag, prefixed with this logger's own tag, and only when that
 * level is loggable.
 */
package unnamed

import android.util.Log

class PlayCoreLogger(val tag: String) {
    fun info(format: String, vararg args: Any?) {
        if (Log.isLoggable("PlayCore", Log.INFO)) Log.i("PlayCore", format(tag, String.format(format, *args)))
    }

    companion object {
        fun format(tag: String, message: String): String = "$tag : $message"
    }
}

/*
 * Start-up hook that only sets whether DebugLog writes debug lines; context is not read.
 */
package unnamed

import android.content.Context

object Bootstrap {
    fun start(context: Context, debug: Boolean) {
        DebugLog.doLog = debug
    }
}

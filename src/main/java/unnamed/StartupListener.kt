/*
 * Logs app start, with the open count read at that moment, and app stop through DebugLog.
 */
package unnamed

import androidx.lifecycle.LifecycleOwner

class StartupListener : AppLifecycleObserver {
    override fun onAppStart(owner: LifecycleOwner) {
        DebugLog.log("App start, open count ${PreferenceStore.appOpenCount}")
    }

    override fun onAppStop(owner: LifecycleOwner) {
        DebugLog.log("App stop")
    }
}

/*
 * App-level lifecycle callbacks sent by AppLifecycle; each has an empty default, so an implementer
 * overrides only the events it needs.
 */
package unnamed

import androidx.lifecycle.LifecycleOwner

interface AppLifecycleObserver {
    fun onAppStart(owner: LifecycleOwner) {}

    fun onAppResume(owner: LifecycleOwner) {}

    fun onAppPause(owner: LifecycleOwner) {}

    fun onAppStop(owner: LifecycleOwner) {}
}

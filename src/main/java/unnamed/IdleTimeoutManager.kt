/*
 * Hooks every activity's lifecycle, forwarding start, stop, resume and pause to AppLifecycle and
 * timing background periods with the elapsed-realtime clock. The app counts as backgrounded when
 * the started count drops to zero outside a configuration change. It counts as returned when the
 * count rises back to one. Only a return sets pending and timedOut, which stay set until consume
 * clears them.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.SystemClock

// Tracks how long the app stayed in the background; a return after "reload_app_when_idle_time"
// seconds is timed out. MainActivity acts on it once per return (consume).
object IdleTimeoutManager : Application.ActivityLifecycleCallbacks {
    var context: Context? = null
    var blockOneTime = false
    /**
     * -1 means no background period is being timed.
     */
    private var backgroundSince = -1L
    private var pending = false
    private var timedOut = false

    fun isNotYetConsumed(): Boolean = pending

    fun isTimedOut(): Boolean = timedOut

    fun consume() {
        pending = false
        timedOut = false
    }

    override fun onActivityStarted(activity: Activity) {
        AppLifecycle.onActivityStarted()
        // The first start after launch has backgroundSince -1, so it sets nothing.
        if (AppLifecycle.startedCount == 1 && backgroundSince >= 0L) {
            val idleMillis = SystemClock.elapsedRealtime() - backgroundSince
            pending = true
            // Example: a limit of 300 means 300000 ms, so an absence of 300000 ms or more times
            // out.
            timedOut = idleMillis >= RemoteConfig.getLong("reload_app_when_idle_time") * 1000L
            backgroundSince = -1L
        }
    }

    override fun onActivityStopped(activity: Activity) {
        AppLifecycle.onActivityStopped()
        // Rotation stops and restarts the activity; skipping it keeps that from counting as going
        // to the background.
        if (AppLifecycle.startedCount == 0 && !activity.isChangingConfigurations) {
            backgroundSince = SystemClock.elapsedRealtime()
        }
    }

    override fun onActivityResumed(activity: Activity) = AppLifecycle.onActivityResumed()

    override fun onActivityPaused(activity: Activity) = AppLifecycle.onActivityPaused()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}

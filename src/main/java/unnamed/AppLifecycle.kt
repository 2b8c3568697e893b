/*
 * Counts started and resumed activities and turns those counts into single app-level events, sent
 * both to the LifecycleRegistry and to every AppLifecycleObserver in callbacks. paused and stopped
 * start out true, so the first activity to start and resume produces ON_START and then ON_RESUME.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

// App-wide foreground/background events, fed by IdleTimeoutManager's activity callbacks. Pause and
// stop wait 700 ms so that moving between activities does not count as leaving the app.
object AppLifecycle : LifecycleOwner {
    val callbacks = ArrayList<AppLifecycleObserver>()
    var startedCount = 0
        private set
    private var resumedCount = 0
    private var paused = true
    private var stopped = true
    private val registry by lazy { LifecycleRegistry(this).apply { handleLifecycleEvent(Lifecycle.Event.ON_CREATE) } }
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs 700 ms after the last activity paused; if none resumed in the meantime, it sends
     * ON_PAUSE, and then ON_STOP when no activity is started either.
     */
    private val delayedCheck = Runnable {
        if (resumedCount == 0 && !paused) {
            paused = true
            dispatch(Lifecycle.Event.ON_PAUSE)
        }
        if (startedCount == 0 && paused && !stopped) {
            stopped = true
            dispatch(Lifecycle.Event.ON_STOP)
        }
    }

    override fun getLifecycle(): Lifecycle = registry

    private fun dispatch(event: Lifecycle.Event) {
        registry.handleLifecycleEvent(event)
        // Iterates over a copy, so an observer may add or remove itself from callbacks while it is
        // being notified.
        for (callback in callbacks.toList()) {
            when (event) {
                Lifecycle.Event.ON_START -> callback.onAppStart(this)
                Lifecycle.Event.ON_RESUME -> callback.onAppResume(this)
                Lifecycle.Event.ON_PAUSE -> callback.onAppPause(this)
                else -> callback.onAppStop(this)
            }
        }
    }

    fun onActivityStarted() {
        if (++startedCount == 1 && stopped) {
            stopped = false
            dispatch(Lifecycle.Event.ON_START)
        }
    }

    fun onActivityResumed() {
        if (++resumedCount == 1) {
            if (paused) {
                paused = false
                dispatch(Lifecycle.Event.ON_RESUME)
            } else {
                // Another activity resumed within 700 ms of the last pause, so the pending check
                // is cancelled and no pause is sent.
                handler.removeCallbacks(delayedCheck)
            }
        }
    }

    fun onActivityPaused() {
        if (--resumedCount == 0) handler.postDelayed(delayedCheck, 700L)
    }

    fun onActivityStopped() {
        // ON_STOP goes out here only if the delayed check already sent ON_PAUSE; when the user
        // presses Home, activity A pauses, then stops while paused is still false, and the delayed
        // check sends both events 700 ms later.
        if (--startedCount == 0 && paused && !stopped) {
            stopped = true
            dispatch(Lifecycle.Event.ON_STOP)
        }
    }
}

/*
 * One task-completion listener whose kind picks the action. Kind 11 advances the download queue,
 * and 24 logs the messaging token or the failure. Every other kind logs the fetch outcome and asks
 * each AdsConfigProvider in RemoteConfig.sources to update its config.
 */
package unnamed

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/** 11: the download queue is ready, start what waits; 24: messaging token result; 26: remote config fetched. */
class TaskCompleteAction<T>(val target: Any?, val kind: Int) : OnCompleteListener<T> {
    override fun onComplete(task: Task<T>) {
        when (kind) {
            11 -> (target as DownloadQueue).advanceQueue()
            24 -> if (task.isSuccessful) DebugLog.log("FCM token ${task.result}") else task.exception?.let { DebugLog.log(it) }
            else -> {
                DebugLog.log("remote config fetched: ${task.isSuccessful}")
                for (source in RemoteConfig.sources) (source as? AdsConfigProvider)?.updateConfig(true)
            }
        }
    }
}

/*
 * Reads target according to the caller: the consent methods treat it as the default
 * SharedPreferences (kind 0), the part callbacks as a DownloadTask, and a wrong type throws
 * ClassCastException. The part callbacks move the task between states as its DownloadParts report
 * progress, completion and failure, and they notify the task's manager.
 */
package unnamed

import kotlinx.coroutines.delay

class ConsentSettings(val target: Any, val kind: Int) {
    /** Kind 0: target holds the IAB TCF strings of the consent form; Google is vendor 755. */
    fun readConsentData(): ConsentData {
        val prefs = target as android.content.SharedPreferences
        // A missing key reads as an empty string, which gives false flags and no purposes.
        fun read(key: String) = prefs.getString(key, "") ?: ""
        return ConsentData(
            read("IABTCF_VendorConsents").getOrNull(754) == '1',
            read("IABTCF_PurposeConsents"),
            read("IABTCF_PurposeLegitimateInterests"),
            read("IABTCF_VendorLegitimateInterests").getOrNull(754) == '1'
        )
    }

    fun hasConsent() = hasPurposeConsent(1, readConsentData().purposeConsents)

    companion object {
        // Purposes are 1-based: with consents "1011", purpose 2 reads index 1 and gives false, and
        // purpose 3 gives true; a string that is too short gives false.
        fun hasPurposeConsent(purpose: Int, consents: String) = consents.getOrNull(purpose - 1) == '1'

        // Every purpose needs either consent backed by vendor consent or legitimate interest
        // backed by vendor interest; an empty purposes array returns true.
        fun hasConsentOrInterest(purposes: IntArray, consents: String, interests: String, vendorConsent: Boolean, vendorInterest: Boolean) =
            purposes.all { (hasPurposeConsent(it, consents) && vendorConsent) || (hasPurposeConsent(it, interests) && vendorInterest) }
    }

    fun onPartProgress(part: DownloadPart) {
        val task = target as DownloadTask
        if (task.currentState == DownloadState.QUEUED && part.status == PartState.RUNNING) task.setState(DownloadState.RUNNING)
        task.progress = task.computeProgress()
        task.manager.notifyProgress(task.request)
    }

    fun onPartStatus(part: DownloadPart) {
        val task = target as DownloadTask
        val manager = task.manager
        when (part.status) {
            PartState.RUNNING -> if (task.currentState == DownloadState.QUEUED || task.currentState == DownloadState.FAILED) {
                task.setState(DownloadState.RUNNING)
                manager.notifyProgress(task.request)
            }
            // The check and finish run under the task's lock, so they never interleave with
            // another part's COMPLETED or FAILED handling.
            PartState.COMPLETED -> synchronized(task) {
                val state = task.currentState
                if (task.allPartsCompleted() && state != DownloadState.PAUSED && state != DownloadState.MERGING &&
                    state != DownloadState.COMPLETED
                ) task.finish()
            }
            PartState.FAILED -> synchronized(task) {
                if (task.currentState == DownloadState.PAUSED || task.currentState == DownloadState.FAILED) return
                // attempts counts failures for the whole task, not per part: the first failure
                // waits 1000 ms and the second 2000 ms before resuming that part, and the third
                // fails the task.
                if (task.attempts < 2) {
                    task.attempts++
                    val wait = 1000L * task.attempts
                    task.pendingJob = CoroutineLauncher.launch(manager.scope, null, {
                        delay(wait)
                        part.resume()
                    }, 3)
                } else {
                    for (p in task.parts) p.pause()
                    task.currentState = DownloadState.FAILED
                    task.unregisterDownload()
                    manager.notifyStatus(task.request, DownloadState.FAILED, part.error ?: "error_download_failed")
                    CoroutineLauncher.launch(manager.scope, null, QueueAdvanceTask(2, null), 3)
                }
            }
            else -> Unit
        }
    }
}

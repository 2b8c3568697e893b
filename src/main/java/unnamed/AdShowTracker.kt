/*
 * Runs one of three bookkeeping actions chosen by mode, then calls onDone. Mode 0 counts
 * interstitial shows and stores the show time in AdsController.preferences. Mode 1 stamps the
 * resume interstitial time in ResumeAdState. Any other mode clears ResumeAdState.sceneSwitchCount.
 * Logging falls back to standard output when DebugLog throws.
 */
package unnamed

class AdShowTracker(private val onDone: (() -> Any?)?, private val mode: Int) : Callback {
    override operator fun invoke() {
        when (mode) {
            0 -> {
                val showCount = AdsController.preferences.getInt("show_interstitial", 0)
                // The check uses the count before the increment, so a stored 10 logs
                // show_10_interstitial and is then saved as 11.
                if (showCount == 10 || showCount == 15 || showCount == 20) {
                    PreferenceStore.logEvent(null, "show_" + showCount + "_interstitial")
                }
                val newCount = showCount + 1
                val editor = AdsController.preferences.edit()
                editor.putInt("show_interstitial", newCount)
                editor.apply()
                // The in-memory time and the stored interstitial_show_time are set to the same
                // value.
                AdsController.lastInterstitialShowTime = System.currentTimeMillis()
                val timeEditor = AdsController.preferences.edit()
                timeEditor.putLong("interstitial_show_time", AdsController.lastInterstitialShowTime)
                timeEditor.apply()
                if (null != onDone) {
                    onDone.invoke()
                }
            }

            1 -> {
                ResumeAdState.lastResumeInterShownAt = System.currentTimeMillis()
                val message = "markResumeInterShown at=" + ResumeAdState.lastResumeInterShownAt
                try {
                    DebugLog.log(message)
                } catch (e: Throwable) {
                    println("DEBUG: " + message)
                }
                // Modes other than 0 require a non-null onDone. A null one throws here, after the
                // state has already changed.
                onDone!!.invoke()
            }

            else -> {
                val count = ResumeAdState.sceneSwitchCount
                if (count != 0) {
                    val message = "resetSceneSwitchCount was=" + count
                    try {
                        DebugLog.log(message)
                    } catch (e: Throwable) {
                        println("DEBUG: " + message)
                    }
                }
                ResumeAdState.sceneSwitchCount = 0
                onDone!!.invoke()
            }
        }
    }
}

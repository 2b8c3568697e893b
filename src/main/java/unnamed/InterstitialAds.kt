/*
 * Gates interstitials on ads not being removed, on consent and on AdsController's own check, and
 * shows them through AdsController's manager. Scene switches count toward the spacing rule; event
 * shows skip that rule.
 */
package unnamed

import android.app.Activity
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The app's interstitial rules on top of AdsController.canShowInterstitial: after the first show of
 * a session, the next needs inters_scene_switch_amount scene switches; the resume interstitial has
 * its own interval (interval_show_resume).
 */
object InterstitialAds {
    val pendingResumeShow = AtomicBoolean(false)

    fun canShowInterstitial() =
        !AdsController.adsRemoved.get() && ConsentHolder.isAdsAllowed() && AdsController.canShowInterstitial()

    /**
     * Example: an interval of 60 means 60000 ms must have passed since the last resume
     * interstitial.
     */
    fun isResumeIntervalPassed() =
        System.currentTimeMillis() - ResumeAdState.lastResumeInterShownAt >= RemoteConfig.getLong("interval_show_resume") * 1000

    /** A scene switch that may show the interstitial. */
    fun showInterstitial(activity: Activity, placement: String) {
        // Counted before any check, so every call counts even when nothing shows.
        ResumeAdState.sceneSwitchCount++
        val firstOfSession = AdsController.lastInterstitialShowTime == 0L
        // Example: with an amount of 3, a count of 2 returns and a count of 3 may show.
        if (!firstOfSession && ResumeAdState.sceneSwitchCount < RemoteConfig.getLong("inters_scene_switch_amount")) return
        if (!canShowInterstitial()) return
        AdsController.manager.showInterstitial(activity, placement, null, AdShowTracker(AdShowTracker(null, 0), 2), DismissCallbackWrapper(null, 0))
    }

    /** The interstitial for an app event such as returning to the app ("on_resumed"). */
    fun showOnEvent(activity: Activity, event: String) {
        // Checks neither the scene-switch count nor the resume interval.
        if (!canShowInterstitial()) return
        AdsController.manager.showInterstitial(activity, event, null, AdShowTracker(AdShowTracker(null, 0), 1), DismissCallbackWrapper(null, 0))
    }
}

/*
 * Posted runnable for MainActivity whose kind picks the action; every kind other than 0 and 1
 * takes the notification branch.
 */
package unnamed

import android.content.Context
import android.os.Build
import androidx.core.app.ActivityCompat
import com.video.downloader.activity.MainActivity

/** 0: retries the rewarded ad; 1: shows the onboarding paywall once; 2: asks old-version upgraders for notifications. */
class DelayedAction(val activity: MainActivity, val kind: Int) : Runnable {
    override fun run() {
        // The activity may be gone by the time this runs, and then nothing happens.
        if (activity.isDestroyed || activity.isFinishing) return
        when (kind) {
            0 -> AdsController.showRewardedAd(activity)
            1 -> {
                activity.applicationContext.getSharedPreferences("paywall", Context.MODE_PRIVATE).edit()
                    .putBoolean("onboarding_paywall_shown", true).apply()
                PaywallLauncher.show(activity, "onboarding", null)
            }
            else -> if (NotificationSettings.instance != null && Build.VERSION.SDK_INT >= 33) {
                // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions
                // skip the request.
                ActivityCompat.requestPermissions(activity, arrayOf("android.permission.POST_NOTIFICATIONS"), 1001)
            }
        }
    }
}

/*
 * App-wide store that keeps counters in fields and reads and writes long and string values in
 * preferences. Its analytics calls only write debug log lines. preferences must be assigned before
 * any get or put, or lateinit throws. The ad helpers build a Bundle of unit id, format and network
 * and log it under a fixed event name.
 */
package unnamed

import android.content.SharedPreferences
import android.os.Bundle
import androidx.lifecycle.MutableLiveData

object PreferenceStore {
    lateinit var preferences: SharedPreferences
    var appOpenCount = 0L
    var lastAskRatingTime = 0L
    var prevVersionCode = 0
    var downloadCount = 0L
    var dailyDownloadCount = 0L
    var dailyDownloadTime = 0L
    var clickFabCount = 0L
    var badgeCount = 0L
    var badgeCountData: MutableLiveData<Long>? = null

    @JvmStatic fun getEventCount(name: String): Long = preferences.getLong(name, 0L)

    /**
     * apply writes to disk in the background, but later reads see the new value at once.
     */
    @JvmStatic fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    @JvmStatic fun putString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    @JvmStatic fun logEvent(params: Bundle?, name: String) {
        DebugLog.log("event $name ${params ?: ""}")
    }

    @JvmStatic fun setProperty(name: String, value: String) {
        DebugLog.log("property $name=$value")
    }

    @JvmStatic fun trackScreen(name: String) {
        DebugLog.log("screen $name")
    }

    @JvmStatic fun recordShow(format: String) {
        DebugLog.log("show $format")
    }

    fun logAdClick(adUnitId: String, format: Any, network: Any?) {
        logEvent(adParams(adUnitId, format, network), "ad_click")
    }

    fun logAdLoadFailed(adUnitId: String, network: String, format: String) {
        logEvent(adParams(adUnitId, format, network), "ad_load_failed")
    }

    fun trackAdLoad(format: String, index: Int, tracked: Boolean, markTracked: () -> Any?, firstOpenEvent: String, event: String) {
        val params = Bundle()
        params.putString("ad_format", format)
        params.putInt("index", index)
        // The first load logs firstOpenEvent and then calls markTracked; later loads, with tracked
        // true, log event instead.
        logEvent(params, if (tracked) event else firstOpenEvent)
        if (!tracked) markTracked()
    }

    private fun adParams(adUnitId: String, format: Any, network: Any?): Bundle {
        val params = Bundle()
        params.putString("ad_unit_id", adUnitId)
        params.putString("ad_format", format.toString().lowercase())
        // Values are lowercased, so BANNER becomes "banner", and a null network is logged as the
        // text "null".
        params.putString("ad_network", network.toString().lowercase())
        return params
    }
}

/*
 * Shared base for an ad network manager: subclasses implement loading and showing, while the base
 * keeps the premium and disabled flags, the native ad cache and the frequency settings read from
 * RemoteConfig. canShowInter combines both flags with the enable_inter_ads switch, so setPremium
 * and setAdsRemoved each turn interstitials off. setPremium also pushes its value into
 * premiumState, which listeners added through addAdListener observe. ConsentHolder reads
 * currentActivity when it refreshes consent, so that field must point at a live activity before
 * that refresh can run.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.MainScope

/**
 * What AdsController needs from an ad network (AdmobAdsManager or MaxAdsManager). The frequency
 * settings are read from remote config, whose defaults come from defaults().
 */
abstract class AdsManager(val context: Context, val ids: AdIdConfig, val testDeviceIds: List<String>) {
    /**
     * Null until something records an activity; ConsentHolder.requestConsentInfo returns early
     * while it is null.
     */
    var currentActivity: Activity? = null
    /**
     * Atomic, so canShowInter can read the flags from any thread without a lock.
     */
    val isPremium = AtomicBoolean(false)
    val adsDisabled = AtomicBoolean(false)

    /** Loaded native ads by placement. */
    val adCache = MutableLiveData<Map<String, LoadedAd?>>(HashMap())

    /** The premium state that ad listeners (Home's list) observe. */
    val premiumState = MutableLiveData(false)
    /**
     * Coroutine scope on the main dispatcher, shared by this manager's ad work.
     */
    val scope = MainScope()

    abstract fun initialize(context: Context, onDone: () -> Unit)
    abstract fun loadInterstitial(activity: Activity)
    abstract fun isInterstitialAdAvailable(): Boolean
    abstract fun clearInterstitialAds()
    abstract fun showInterstitial(
        activity: Activity,
        placement: String,
        onLoadNativeAdComplete: (() -> Unit)?,
        onShown: AdShowTracker,
        onNotShown: DismissCallbackWrapper
    )
    abstract fun loadBannerAd(
        context: Context,
        placement: String,
        container: ViewGroup,
        isShimmer: Boolean,
        loadListener: () -> Unit,
        closeAdListener: CloseAdListener
    )
    abstract fun loadNativeAd(
        context: Context,
        placement: String,
        model: Any?,
        onAdLoaded: () -> Unit,
        onAdFailedToLoad: CloseAdListener
    )
    abstract fun clearNativeAds()
    abstract fun pauseAds()
    abstract fun resumeAds()
    abstract fun destroyAds()
    abstract fun isReady(): Boolean
    abstract fun start(context: Context)
    abstract fun showAppOpenAd(force: Boolean, activity: Activity)

    open fun findAdViewHolder(adKey: String): LoadedBanner? = null

    /** Drops pending loads and retry state, so that the next load starts over. */
    abstract fun reset()

    /**
     * Fallback values for the ad switches and intervals; the intervals are in seconds, and the
     * getters below turn them into milliseconds.
     */
    fun defaults(): Map<String, Any> = mapOf(
        "enable_inter_ads" to true,
        "enable_banner_ads" to true,
        "enable_native_ads" to true,
        "enable_app_open_ads" to false,
        "enable_rewarded_ads" to true,
        "inter_min_app_open_count" to 0L,
        "interval_show_inter" to 30L,
        "interval_show_inter_with_app_open" to 10L,
        "interval_show_inter_with_rewarded" to 10L,
        "interval_show_resume" to 30L
    )

    fun updateConfig(attachToActivity: Boolean) {
        DebugLog.log("ads config updated, attach: $attachToActivity")
    }

    fun getMinAppOpenCount() = RemoteConfig.getLong("inter_min_app_open_count")
    /**
     * A remote value of 30 seconds becomes 30000 ms.
     */
    fun getIntervalShow() = RemoteConfig.getLong("interval_show_inter") * 1000
    fun getIntervalShowWithAppOpen() = RemoteConfig.getLong("interval_show_inter_with_app_open") * 1000
    fun getIntervalShowWithRewarded() = RemoteConfig.getLong("interval_show_inter_with_rewarded") * 1000

    /** How many times the named event must have happened before an interstitial may show. */
    fun getRequiredEventCount(name: String) = RemoteConfig.getLong("inter_required_$name")

    /**
     * All three conditions must hold, so a premium user or removed ads block interstitials even
     * when the remote switch is on.
     */
    fun canShowInter() = !isPremium.get() && !adsDisabled.get() && RemoteConfig.getBoolean("enable_inter_ads")

    /**
     * Sets the atomic flag first, then the LiveData; setting a LiveData value must happen on the
     * main thread.
     */
    fun setPremium(premium: Boolean) {
        isPremium.set(premium)
        premiumState.value = premium
    }

    fun setAdsRemoved(removed: Boolean) = adsDisabled.set(removed)

    /**
     * Uses the placement's screen config as the model (null for an unknown placement) and
     * callbacks that do nothing.
     */
    fun loadAd(placement: String) = loadNativeAd(context, placement, AdsConstants.nativeScreenConfigs[placement], {}, CloseAdListener {})

    /** Loads a rewarded ad from the rewarded unit and shows it; AdsController has done the checks. */
    abstract fun showRewardedAd(activity: Activity)

    fun showRewardedInterstitialAd(activity: Activity) = DebugLog.log("no rewarded interstitial ad is loaded")

    /**
     * The observer is bound to owner's lifecycle and is dropped when that owner is destroyed;
     * removeAdListener removes it earlier and ignores owner.
     */
    fun addAdListener(owner: LifecycleOwner, listener: ActivityListener) = premiumState.observe(owner, listener)

    fun removeAdListener(owner: LifecycleOwner, listener: ActivityListener) = premiumState.removeObserver(listener)

    /**
     * Wraps value in a Bundle under the key "value" before handing it to PreferenceStore.logEvent.
     */
    fun trackEvent(eventName: String, value: String) {
        val params = Bundle()
        params.putString("value", value)
        PreferenceStore.logEvent(params, eventName)
    }
}

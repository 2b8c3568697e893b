/*
 * Small types shared by the ad code. The types fall into a few groups: listener interfaces,
 * adapters from AdMob callbacks to app callbacks, per-placement state holders for banner and
 * native ads, and static registries keyed by placement. Several Runnable classes capture arguments
 * so that an AdsController call can be deferred. The registries read their waterfalls from
 * AdConfigHolder.waterfallIds on every access, so they reflect whatever config was last stored
 * there.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.nativead.NativeAd
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Receives a reason string when an ad will not load or show, such as "User has bought iap".
 */
fun interface CloseAdListener {
    fun onClose(message: String)
}

/** A loaded fullscreen ad (an AdMob InterstitialAd or a MAX ad) as handed to an AdShowListener. */
class AdInstance(val ad: Any)

/**
 * App-side view of a fullscreen ad's life. FullScreenBridge calls these methods with an AdInstance
 * and the AdMob error message.
 */
abstract class AdShowListener {
    abstract fun onAdShowed(ad: Any?)
    abstract fun onAdDismissed(ad: Any?)
    abstract fun onAdFailedToShow(ad: Any?, message: String?)
}

/** Passes an AdMob interstitial's fullscreen events to the app's show listener. */
class FullScreenBridge(private val listener: AdShowListener, private val instance: AdInstance) : FullScreenContentCallback() {
    override fun onAdShowedFullScreenContent() = listener.onAdShowed(instance)
    override fun onAdDismissedFullScreenContent() = listener.onAdDismissed(instance)
    override fun onAdFailedToShowFullScreenContent(adError: AdError) = listener.onAdFailedToShow(instance, adError.message)
}

/** After an AdMob interstitial is dismissed or fails to show: drop it and load the next one. */
class AdCleanupCallback(private val manager: AdmobAdsManager, private val activity: Activity) {
    fun invoke() {
        manager.interstitialAd = null
        manager.loadInterstitial(activity)
    }
}

/** Kind 0: the interstitial did not show; the message is logged and onAdClosed runs. */
class DismissCallbackWrapper(private val onAdClosed: (() -> Unit)?, val kind: Int) {
    fun invoke(message: String?) {
        DebugLog.log("interstitial not shown: $message")
        onAdClosed?.invoke()
    }
}

/**
 * Counters shared by the resume-ad logic. lastResumeInterShownAt is a timestamp, and 0 means none
 * recorded.
 */
object ResumeAdState {
    var lastResumeInterShownAt = 0L
    var sceneSwitchCount = 0
}

object ParamsConverter {
    @JvmStatic
    fun convert(params: Map<*, *>): Bundle {
        val bundle = Bundle()
        for ((key, value) in params) bundle.putString(key.toString(), value?.toString())
        return bundle
    }
}

/**
 * Logs "paid_ad_impression" with the placement, unit id, value in micros and currency code on each
 * paid event of the native ad.
 */
class PaidEventListener(val placement: String, val adUnitId: String, val nativeAd: NativeAd, val kind: Int) : OnPaidEventListener {
    override fun onPaidEvent(value: AdValue) {
        PreferenceStore.logEvent(
            ParamsConverter.convert(mapOf("placement" to placement, "ad_unit_id" to adUnitId, "value_micros" to value.valueMicros, "currency" to value.currencyCode)),
            "paid_ad_impression"
        )
    }
}

enum class AdFormat { BANNER, COLLAPSIBLE_BANNER }

enum class AdNetworkMapper {
    ADMOB, PANGLE, APPLOVIN, OTHER;

    companion object {
        /**
         * A null class name counts as ADMOB. The checks run in order, so a name containing both
         * "google" and "pangle" maps to ADMOB. A name matching none of the substrings maps to
         * OTHER.
         */
        fun fromAdapterClassName(className: String?): AdNetworkMapper {
            val name = className?.lowercase() ?: return ADMOB
            return when {
                "admob" in name || "google" in name -> ADMOB
                "pangle" in name -> PANGLE
                "applovin" in name -> APPLOVIN
                else -> OTHER
            }
        }
    }
}

/** A placement's native ad state in AdmobAdsManager. */
class AdHolder {
    /**
     * The placement's loaded native ad. When this is non-null, loadNativeAd answers at once
     * without loading.
     */
    var nativeAd: NativeAd? = null
    var retryCount = 0
    /**
     * Set by the first loadNativeAd caller, so concurrent requests for one placement share a
     * single load.
     */
    val loading = AtomicBoolean(false)
}

/** Callbacks waiting for a placement's native ad (run by AdCallback kind 0). */
class NativeRequest {
    /**
     * Whether the placement's native ad has arrived; callbacks queued before then wait here.
     */
    var loaded = false
    val callbacks = ArrayList<() -> Unit>()
}

/**
 * index is the ad's position in the native waterfall; a lower index ranks higher.
 */
class PooledAd(val ad: NativeAd, val index: Int)

/** Native ads by placement, one per waterfall index of AdConfigHolder.waterfallIds["native_ads"]. */
object AdPoolManager {
    val adPool = HashMap<String, List<PooledAd>>()
    /**
     * Recomputed on every read, so an empty or missing "native_ads" entry means no waterfall.
     */
    val adUnitIds: List<*> get() = AdConfigHolder.waterfallIds["native_ads"] ?: emptyList<Any>()
}

/** Banners by placement, one per waterfall index of AdConfigHolder.waterfallIds["banner_ads"]. */
object BannerIds {
    val adUnitIds: List<*> get() = AdConfigHolder.waterfallIds["banner_ads"] ?: emptyList<Any>()
    val loadedBanners = HashMap<String, List<LoadedBanner>>()

    /** The best (lowest index) banner loaded for the placement. */
    fun best(placement: String) = loadedBanners[placement]?.minByOrNull { it.index }

    fun idForPlacement(placement: String) = best(placement)?.ad?.adUnitId
}

/**
 * index is the banner's position in the banner waterfall, compared by BannerIds.best.
 */
class LoadedBanner(val ad: AdmobBannerHolder, val index: Int) {
    fun getAdView(): View? = ad.adView
}

/** One loadBannerAd request of a placement; a newer request makes older loads stale. */
class BannerRequest(val onLoaded: () -> Unit, val onFailed: CloseAdListener) {
    /**
     * Waterfall indices that have already failed for this request.
     */
    val failedIndices = HashSet<Int>()
}

class BannerLoadCallback(
    val manager: AdmobAdsManager,
    val holder: AdmobBannerHolder,
    val config: BannerRequest,
    val index: Int,
    val placement: String,
    val activity: Activity,
    val container: ViewGroup,
    val loadNextOnFailure: Boolean,
    val adUnitId: String
) {
    /**
     * Becomes true once this load succeeds, for code that waits on it.
     */
    val loadedFlag = MutableStateFlow(false)
}

class AdmobBannerHolder(val adUnitId: String) {
    var adView: AdView? = null
    var container: ViewGroup? = null
    var loadCallback: BannerLoadCallback? = null
    var responseInfo: ResponseInfo? = null
    /**
     * Atomic so that a load result and a new request on another thread cannot both claim the
     * holder.
     */
    val isLoaded = AtomicBoolean(false)
    val isLoading = AtomicBoolean(false)

    /**
     * The view is removed from its parent before being destroyed, so no destroyed AdView stays on
     * screen. Because adView is then null, a second call does nothing.
     */
    fun destroy() {
        adView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()
        }
        adView = null
    }
}

interface BannerAdListener {
    fun onAdImpression()
    fun onAdClicked()
    fun onAdClosed()
    fun onAdFailedToLoad(code: Int, message: String)
    fun onAdLoaded()
    fun onAdOpened()
}

/** A banner whose events go to the caller's listener (AdEventListener kinds 1 and 2). */
class InlineBannerHolder(val bannerAd: AdmobBannerHolder, val listener: BannerAdListener)

/**
 * The same type under another name, used where a banner stands in after another fails.
 */
typealias FallbackBannerHolder = InlineBannerHolder

/**
 * Defers a close notice, so the caller hears about a skipped ad on a later turn rather than inside
 * its own call.
 */
class SkipAdsAction(private val listener: CloseAdListener, private val message: String) : Runnable {
    override fun run() = listener.onClose(message)
}

class BannerLoadRunnable(
    private val context: Context,
    private val container: ViewGroup,
    private val isShimmer: Boolean,
    private val placement: String,
    private val loadListener: () -> Unit,
    private val closeAdListener: CloseAdListener
) : Runnable {
    /**
     * Repeats a loadBannerAd call with the captured arguments, for use with a handler or a delay.
     */
    override fun run() = AdsController.loadBannerAd(context, container, isShimmer, placement, loadListener, closeAdListener)
}

class NativeAdLoadRunnable(
    private val context: Context,
    private val placement: String,
    private val model: Any?,
    private val onAdLoaded: () -> Unit,
    private val onAdFailedToLoad: CloseAdListener,
    val kind: Int
) : Runnable {
    /**
     * Repeats a loadNativeAd call with the captured arguments; kind is not read when running.
     */
    override fun run() = AdsController.loadNativeAd(context, placement, model, onAdLoaded, onAdFailedToLoad)
}

/** 0: show the rewarded ad again; 1: the app open ad; 2: the rewarded interstitial (ads were not initialized yet). */
class ActivityDelayedAction(private val activity: Activity, val kind: Int) : Runnable {
    override fun run() = when (kind) {
        0 -> AdsController.showRewardedAd(activity)
        1 -> AdsController.showAppOpenAd(true, activity)
        else -> AdsController.showRewardedInterstitialAd(activity)
    }
}

/** Kind 0: after a counted return to the app, the app open ad may show. */
class AppResumeAction(val kind: Int) : Runnable {
    override fun run() {
        // With no current activity, nothing is shown.
        val activity = AdsController.manager.currentActivity ?: return
        // Requires more than one app entry, so the first entry never shows the app open ad from
        // here. A count of 1 skips, 2 may show.
        if (AdsController.appEnterCount > 1 && AdsController.isAdsOpenAppEnable()) AdsController.showAppOpenAd(false, activity)
    }
}

/** Starts the network SDK; DeferredAction kind 0 finishes the setup. */
class AdsTask(private val context: Context) : Runnable {
    /**
     * The DeferredAction runs from the SDK's completion callback, so the rest of the setup waits
     * for initialization.
     */
    override fun run() = AdsController.manager.initialize(context) { DeferredAction(context, 0).invoke() }
}

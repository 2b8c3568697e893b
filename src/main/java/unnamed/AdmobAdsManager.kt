/*
 * AdMob implementation of AdsManager. It keeps one interstitial and one app open ad preloaded and
 * reloads each after use. Rewarded ads are loaded on demand and shown straight away. Banners and
 * natives are tracked per placement. A banner load registers a BannerRequest, and a newer request
 * for the same placement turns older callbacks into no-ops. Native loads share one AdHolder per
 * placement, queue waiting callbacks, and retry each waterfall index with growing delays. The
 * removeAllBanners, reset and clearNativeAds calls tear down different parts of this state.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AdmobAdsManager(context: Context, ids: AdIdConfig, testDeviceIds: List<String>) : AdsManager(context, ids, testDeviceIds) {
    /**
     * The interstitial ready to show, or null. It is cleared after showing through
     * AdCleanupCallback and by clearInterstitialAds.
     */
    @JvmField var interstitialAd: InterstitialAd? = null
    @JvmField var interstitialRetryCount = 0
    @JvmField val interstitialCleanupDone = AtomicBoolean(false)
    /**
     * True while an interstitial load is in flight, so calls made meanwhile return early.
     */
    private val interstitialLoading = AtomicBoolean(false)
    private var appOpenAd: AppOpenAd? = null

    // banners
    val bannerLoaded = MutableStateFlow(false)
    var bannerImpressionCount = 0
    val isLoadingBanner = AtomicBoolean(false)
    var retryAttempt = 0
    val retryCounts = AtomicReference<Map<Int, Int>>(emptyMap())
    /**
     * Pending banner retry coroutines by placement, cancelled when the placement is reloaded or
     * all banners are removed.
     */
    val retryJobs = HashMap<String, MutableList<Job>>()
    val containers = HashMap<String, ViewGroup>()
    val activeBanners = HashMap<String, AdmobBannerHolder>()
    /**
     * The newest BannerRequest of each placement. Work for an older request is dropped when
     * isCurrentRequest fails.
     */
    private val currentRequests = HashMap<String, BannerRequest>()

    // natives
    val nativeRequests = HashMap<String, NativeRequest>()
    private val nativeHolders = HashMap<String, AdHolder>()

    /** Failed attempts of each native waterfall index. */
    val nativeRetryCounts = AtomicReference<Map<Int, Int>>(emptyMap())

    override fun initialize(context: Context, onDone: () -> Unit) = MobileAds.initialize(context) { onDone() }

    override fun loadInterstitial(activity: Activity) {
        // compareAndSet comes last in this || chain. Because of that, the flag is set only when
        // every other check passes; placed earlier, it could stay true with no load running.
        if (isPremium.get() || adsDisabled.get() || interstitialAd != null || !interstitialLoading.compareAndSet(false, true)) return
        InterstitialAd.load(activity, ids.interstitialMap["id"].toString(), AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                // The flag is cleared on both outcomes, so a later call can start a new load.
                interstitialLoading.set(false)
                interstitialAd = ad
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                interstitialLoading.set(false)
                DebugLog.log("AdmobMediation interstitial failed to load: ${error.message}")
            }
        })
    }

    override fun isInterstitialAdAvailable() = interstitialAd != null

    override fun clearInterstitialAds() {
        interstitialAd = null
    }

    override fun showInterstitial(
        activity: Activity,
        placement: String,
        onLoadNativeAdComplete: (() -> Unit)?,
        onShown: AdShowTracker,
        onNotShown: DismissCallbackWrapper
    ) {
        val ad = interstitialAd
        // With nothing loaded, the caller hears so right away and a load starts for the next
        // attempt.
        if (ad == null) {
            onNotShown.invoke("interstitial is not loaded")
            loadInterstitial(activity)
            return
        }
        val showCallback = object : Callback {
            override fun invoke() = onLoadNativeAdComplete?.invoke()
        }
        // The cleanup callback lets the interstitial listener drop this ad and load the next one
        // once it is dismissed or fails to show.
        val listener = InterstitialAdCallback(AdCleanupCallback(this, activity), onNotShown, this, onShown, placement, showCallback)
        // The callback is installed before show() so the showed event cannot be missed.
        ad.fullScreenContentCallback = FullScreenBridge(listener, AdInstance(ad))
        ad.show(activity)
    }

    override fun showRewardedAd(activity: Activity) {
        // Nothing is cached: each call loads a new rewarded ad and shows it as soon as it arrives.
        // A load failure is only logged.
        RewardedAd.load(activity, ids.rewardedMap["id"].toString(), AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdShowedFullScreenContent() = AdsController.onRewardedShown()
                }
                // The reward lambda runs when the user earns the reward, which is separate from
                // the ad being shown.
                ad.show(activity) { AdsController.onUserRewarded(activity) }
            }

            override fun onAdFailedToLoad(error: LoadAdError) = DebugLog.log("AdmobMediation rewarded ad failed to load: ${error.message}")
        })
    }

    fun reportCounter(name: String) = PreferenceStore.logEvent(null, name)

    override fun isReady() = appOpenAd != null

    override fun start(context: Context) {
        // On success the ad is stored for showAppOpenAd, and isReady turns true.
        AppOpenAd.load(context, ids.appOpenMap["id"].toString(), AdRequest.Builder().build(), object : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAdLoaded(ad: AppOpenAd) {
                appOpenAd = ad
            }
        })
    }

    override fun showAppOpenAd(force: Boolean, activity: Activity) {
        if (isPremium.get() || adsDisabled.get() || AdsController.fullscreenAdShowing.get()) return
        // With no app open ad loaded, this starts a load and returns without showing anything.
        val ad = appOpenAd ?: return start(activity)
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                StartupTask(7).invoke()
                StartupTask(8).invoke()
            }

            override fun onAdDismissedFullScreenContent() {
                // An app open ad shows only once, so the used one is dropped and the next is
                // preloaded.
                appOpenAd = null
                start(activity)
            }
        }
        ad.show(activity)
    }

    // banners

    override fun loadBannerAd(
        context: Context,
        placement: String,
        container: ViewGroup,
        isShimmer: Boolean,
        loadListener: () -> Unit,
        closeAdListener: CloseAdListener
    ) {
        // Premium or disabled ads end here, reported through closeAdListener instead of loading.
        if (isPremium.get() || adsDisabled.get()) return closeAdListener.onClose("User has bought iap")
        // A non-activity context falls back to the tracked current activity. With neither, the
        // load is reported as failed.
        val activity = context as? Activity ?: currentActivity ?: return closeAdListener.onClose("no activity")
        containers[placement] = container
        // Retries still pending from an earlier request for this placement are cancelled before
        // the new one starts.
        retryJobs.remove(placement)?.forEach { it.cancel() }
        val config = BannerRequest(loadListener, closeAdListener)
        // Registering the new request makes every older request of this placement stale.
        currentRequests[placement] = config
        // A request always starts at waterfall index 0.
        loadBanner(activity, placement, container, 0, config)
    }

    fun loadBanner(activity: Activity, placement: String, container: ViewGroup, index: Int, config: BannerRequest) {
        if (!isCurrentRequest(placement, config) || isPremium.get() || adsDisabled.get()) return
        // An index past the waterfall's end, or an empty waterfall, falls back to bannerMap["id"].
        // With two waterfall ids, index 2 uses that fallback.
        val adUnitId = (BannerIds.adUnitIds.getOrNull(index) ?: ids.bannerMap["id"]).toString()
        val holder = AdmobBannerHolder(adUnitId)
        val adView = AdView(activity)
        adView.adUnitId = adUnitId
        adView.adSize = AdSize.BANNER
        holder.adView = adView
        // Loading the next index after a failure is enabled only when a banner waterfall is
        // configured.
        holder.loadCallback = BannerLoadCallback(this, holder, config, index, placement, activity, container, BannerIds.adUnitIds.isNotEmpty(), adUnitId)
        // The AdView's events go to AdEventListener kind 0, which reaches this load's details
        // through holder.loadCallback.
        adView.adListener = AdEventListener(holder, 0)
        adView.loadAd(AdRequest.Builder().build())
    }

    /**
     * Identity, not equality: only the very object registered by the latest loadBannerAd counts.
     */
    fun isCurrentRequest(placement: String, config: BannerRequest) = currentRequests[placement] === config

    fun releaseHolder(placement: String, holder: AdmobBannerHolder) {
        // The map entry is removed only if it still points at this holder. The holder is destroyed
        // either way.
        if (activeBanners[placement] === holder) activeBanners.remove(placement)
        holder.destroy()
    }

    /** Shows the holder (or, for null, the best banner loaded for the placement) in the container. */
    fun attachBanner(placement: String, container: ViewGroup, holder: AdmobBannerHolder?) {
        // With no explicit holder, the best loaded banner for the placement is used. If none is
        // loaded, nothing changes.
        val banner = holder ?: findAdViewHolder(placement)?.ad ?: return
        val view = banner.adView ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        container.removeAllViews()
        container.addView(view)
        banner.container = container
        val previous = activeBanners.put(placement, banner)
        // The replaced banner is destroyed only when there is no waterfall. With a waterfall it is
        // left as is.
        if (previous != null && previous !== banner && BannerIds.adUnitIds.isEmpty()) previous.destroy()
    }

    fun notifyLoaded(config: BannerRequest) = config.onLoaded()

    fun notifyLoadFailed(config: BannerRequest, message: String) = config.onFailed.onClose(message)

    fun removeAllBanners() {
        // Pending retries are cancelled and requests forgotten first, so in-flight loads fail
        // isCurrentRequest and do nothing further.
        for (jobs in retryJobs.values) jobs.forEach { it.cancel() }
        retryJobs.clear()
        currentRequests.clear()
        activeBanners.values.forEach { it.destroy() }
        activeBanners.clear()
        BannerIds.loadedBanners.values.flatten().forEach { it.ad.destroy() }
        BannerIds.loadedBanners.clear()
    }

    override fun reset() {
        // Clears load flags, retry jobs and counters without destroying any loaded ad.
        interstitialLoading.set(false)
        for (jobs in retryJobs.values) jobs.forEach { it.cancel() }
        retryJobs.clear()
        retryCounts.set(emptyMap())
        nativeRetryCounts.set(emptyMap())
        retryAttempt = 0
    }

    override fun findAdViewHolder(adKey: String) = BannerIds.best(adKey)

    /**
     * Pausing covers only the banners currently attached to a placement.
     */
    override fun pauseAds() = activeBanners.values.forEach { it.adView?.pause() }

    override fun resumeAds() = activeBanners.values.forEach { it.adView?.resume() }

    override fun destroyAds() = removeAllBanners()

    // natives

    override fun loadNativeAd(
        context: Context,
        placement: String,
        model: Any?,
        onAdLoaded: () -> Unit,
        onAdFailedToLoad: CloseAdListener
    ) {
        if (isPremium.get() || adsDisabled.get()) return onAdFailedToLoad.onClose("User has bought iap")
        val holder = nativeHolders.getOrPut(placement) { AdHolder() }
        // An ad already loaded for the placement is reported at once, and the callback is not
        // queued.
        if (holder.nativeAd != null) return onAdLoaded()
        nativeRequests.getOrPut(placement) { NativeRequest() }.callbacks.add(onAdLoaded)
        // Only the first caller starts loading. For example, two "home" requests made during a
        // load queue two callbacks but start one load.
        if (!holder.loading.compareAndSet(false, true)) return
        val waterfall = AdPoolManager.adUnitIds
        // Without a waterfall, the model is used as the unit id when it is a String. Otherwise
        // nativeMap["id"] is used.
        if (waterfall.isEmpty()) {
            loadNative(context, placement, (model as? String ?: ids.nativeMap["id"]).toString(), 0, holder, onAdFailedToLoad)
        } else {
            // With a waterfall, every index is requested at once into the same holder.
            waterfall.forEachIndexed { index, id -> loadNative(context, placement, id.toString(), index, holder, onAdFailedToLoad) }
        }
    }

    private fun loadNative(context: Context, placement: String, adUnitId: String, index: Int, holder: AdHolder, onFailed: CloseAdListener) {
        // The load start time goes to the listener along with AdCallback kind 0 for this
        // placement.
        val listener = AdmobNativeListener(adUnitId, this, placement, index, System.currentTimeMillis(), holder, AdCallback(0, this, placement))
        AdLoader.Builder(context, adUnitId).forNativeAd(listener).withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                val network = AdNetworkMapper.fromAdapterClassName(loadAdError.responseInfo?.mediationAdapterClassName)
                PreferenceStore.logAdLoadFailed(adUnitId, network.name.lowercase(), "native")
                // With no waterfall there is no retry: loading ends and the failure goes to the
                // caller.
                if (AdPoolManager.adUnitIds.isEmpty()) {
                    holder.loading.set(false)
                    onFailed.onClose(loadAdError.message)
                    return
                }
                // Per index, attempts 1, 2 and 3+ are retried after 20 s, 40 s and 60 s.
                val attempt = (nativeRetryCounts.get()[index] ?: 0) + 1
                // The count map is immutable and replaced whole. For example, {0=1} becomes {0=2}
                // after index 0 fails again.
                nativeRetryCounts.set(nativeRetryCounts.get() + (index to attempt))
                scope.launch {
                    delay(minOf(attempt, 3) * 20000L)
                    // A retry is skipped if ads were disabled during the delay.
                    if (!adsDisabled.get()) loadNative(context, placement, adUnitId, index, holder, onFailed)
                }
            }
        }).build().loadAd(AdRequest.Builder().build())
    }

    fun releasePlacement(placement: String) {
        // Clears the loading flag and drops the waiting callbacks, but keeps any native ad already
        // held.
        nativeHolders[placement]?.loading?.set(false)
        nativeRequests.remove(placement)
    }

    /** Destroys the native ad that a newly loaded one replaces. */
    fun setNativeAd(placement: String, replaced: NativeAd?) {
        replaced?.destroy()
    }

    override fun clearNativeAds() {
        // Destroys every held and pooled native ad, forgets waiting callbacks, and empties the ad
        // cache.
        nativeHolders.values.forEach { it.nativeAd?.destroy() }
        nativeHolders.clear()
        AdPoolManager.adPool.values.flatten().forEach { it.ad.destroy() }
        AdPoolManager.adPool.clear()
        nativeRequests.clear()
        adCache.value = HashMap()
    }

    companion object {
        /**
         * Destroys the holder's banner, taking the view off screen first.
         */
        fun destroyBanner(holder: AdmobBannerHolder) = holder.destroy()
    }
}

/*
 * Implements AdsManager on AppLovin MAX. One interstitial object is created lazily, kept and
 * reloaded. A shared listener forwards its show events to the per-show AdShowListener, which is
 * set just before showAd and dropped when the ad hides or fails to display. Rewarded ads load on
 * demand and show as soon as they load. Banners are kept per placement so pause, resume and
 * destroy reach all of them.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk

/** AppLovin MAX: interstitials, rewarded ads and banners; natives and app open ads are not loaded through MAX. */
class MaxAdsManager(context: Context, ids: AdIdConfig, testDeviceIds: List<String>) : AdsManager(context, ids, testDeviceIds) {
    @JvmField var interstitialAd: MaxInterstitialAd? = null
    /**
     * Set per show by showInterstitial and null between shows, so events outside a show reach no
     * one.
     */
    private var showListener: AdShowListener? = null
    /**
     * One live banner per placement; loading a placement again destroys its old view first.
     */
    private val banners = HashMap<String, MaxAdView>()

    private val interstitialListener = object : MaxAdListener {
        override fun onAdLoaded(ad: MaxAd) = DebugLog.log("MaxInterstitialAd loaded")
        override fun onAdDisplayed(ad: MaxAd) {
            showListener?.onAdShowed(AdInstance(ad))
        }

        override fun onAdHidden(ad: MaxAd) {
            showListener?.onAdDismissed(AdInstance(ad))
            showListener = null
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) = DebugLog.log("MaxInterstitialAd failed to load: ${error.message}")
        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            showListener?.onAdFailedToShow(AdInstance(ad), error.message)
            showListener = null
        }
    }

    override fun initialize(context: Context, onDone: () -> Unit) {
        val sdk = AppLovinSdk.getInstance(context)
        sdk.mediationProvider = "max"
        // onDone runs once the SDK reports that initialization finished.
        sdk.initializeSdk { onDone() }
    }

    override fun loadInterstitial(activity: Activity) {
        // Premium users or disabled ads load nothing.
        if (isPremium.get() || adsDisabled.get()) return
        // The unit id is the "id" entry of interstitialMap turned into text; the listener is bound
        // once, when the object is created.
        val ad = interstitialAd ?: MaxInterstitialAd(ids.interstitialMap["id"].toString(), activity).also {
            it.setListener(interstitialListener)
            interstitialAd = it
        }
        // A ready ad is not reloaded, so repeated calls keep a single loaded ad.
        if (!ad.isReady) ad.loadAd()
    }

    override fun isInterstitialAdAvailable() = interstitialAd?.isReady == true

    override fun clearInterstitialAds() {
        // After destroying, the next loadInterstitial builds a new object and binds the listener
        // again.
        interstitialAd?.destroy()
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
        // With no ready ad, the not-shown callback fires and a load starts for the next attempt.
        if (ad == null || !ad.isReady) {
            onNotShown.invoke("interstitial is not loaded")
            loadInterstitial(activity)
            return
        }
        // Wraps the optional completion so InterstitialAdCallback always receives a non-null
        // Callback.
        val showCallback = object : Callback {
            override fun invoke() = onLoadNativeAdComplete?.invoke()
        }
        // Must be set before showAd so the displayed event finds it.
        showListener = InterstitialAdCallback(this, placement, showCallback, activity, onShown, onNotShown)
        ad.showAd(placement)
    }

    override fun showRewardedAd(activity: Activity) {
        // Each call sets a fresh listener and loads; onAdLoaded shows at once, so the ad appears
        // only after this load completes.
        val ad = MaxRewardedAd.getInstance(ids.rewardedMap["id"].toString(), activity)
        ad.setListener(object : MaxRewardedAdListener {
            override fun onAdLoaded(maxAd: MaxAd) = ad.showAd()
            override fun onAdDisplayed(maxAd: MaxAd) = AdsController.onRewardedShown()
            override fun onAdHidden(maxAd: MaxAd) {}
            override fun onAdLoadFailed(adUnitId: String, error: MaxError) = DebugLog.log("MaxRewardedAd failed to load: ${error.message}")
            override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) = DebugLog.log("MaxRewardedAd failed to show: ${error.message}")
            override fun onUserRewarded(maxAd: MaxAd, reward: MaxReward) = AdsController.onUserRewarded(activity)
        })
        ad.loadAd()
    }

    override fun loadBannerAd(
        context: Context,
        placement: String,
        container: ViewGroup,
        isShimmer: Boolean,
        loadListener: () -> Unit,
        closeAdListener: CloseAdListener
    ) {
        // Premium users or disabled ads close the slot with a reason instead of loading.
        if (isPremium.get() || adsDisabled.get()) return closeAdListener.onClose("User has bought iap")
        // Destroys any earlier banner of this placement before it is replaced.
        banners.remove(placement)?.destroy()
        val adView = MaxAdView(ids.bannerMap["id"].toString(), context)
        banners[placement] = adView
        adView.setListener(object : MaxAdViewAdListener {
            override fun onAdLoaded(ad: MaxAd) {
                (adView.parent as? ViewGroup)?.removeView(adView)
                container.removeAllViews()
                container.addView(adView)
                loadListener()
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) = closeAdListener.onClose(error.message)
            override fun onAdDisplayed(ad: MaxAd) {}
            override fun onAdHidden(ad: MaxAd) {}
            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
        })
        adView.loadAd()
    }

    /**
     * Always reports failure at once through onAdFailedToLoad.
     */
    override fun loadNativeAd(context: Context, placement: String, model: Any?, onAdLoaded: () -> Unit, onAdFailedToLoad: CloseAdListener) =
        onAdFailedToLoad.onClose("native ads are not loaded through MAX")

    override fun clearNativeAds() {}

    /**
     * Stops auto-refresh on every kept banner; resumeAds restarts it.
     */
    override fun pauseAds() = banners.values.forEach { it.stopAutoRefresh() }

    override fun resumeAds() = banners.values.forEach { it.startAutoRefresh() }

    override fun destroyAds() {
        // Detaches each banner before destroying it, then forgets them all.
        banners.values.forEach {
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()
        }
        banners.clear()
    }

    /**
     * Reset drops only the interstitial; banners stay.
     */
    override fun reset() = clearInterstitialAds()

    /**
     * App open ads never load here, so this is always false and showAppOpenAd does nothing.
     */
    override fun isReady() = false

    override fun start(context: Context) = DebugLog.log("app open ads are not loaded through MAX")

    override fun showAppOpenAd(force: Boolean, activity: Activity) {}
}

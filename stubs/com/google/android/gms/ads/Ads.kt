// Stand-in for Google Mobile Ads (com.google.android.gms.ads): no network; a load completes at once with a blank ad.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

open class AdError(val code: Int, val message: String, val domain: String) {
    override fun toString() = "{code: $code, message: $message, domain: $domain}"
}

class LoadAdError(code: Int, message: String, domain: String, val responseInfo: ResponseInfo?) :
    AdError(code, message, domain)

class ResponseInfo(val mediationAdapterClassName: String?)

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = AdSize(320, 50)
    }
}

class AdValue(val valueMicros: Long, val currencyCode: String)

fun interface OnPaidEventListener {
    fun onPaidEvent(value: AdValue)
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: com.google.android.gms.ads.rewarded.RewardItem)
}

class MediaContent

abstract class AdListener {
    open fun onAdClicked() {}
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
    open fun onAdImpression() {}
    open fun onAdLoaded() {}
    open fun onAdOpened() {}
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    var adSize: AdSize? = null
    var adListener: AdListener? = null
    var responseInfo: ResponseInfo? = null
    val isCollapsible = false
    private var loaded = false

    /**
     * Calls onAdLoaded synchronously inside loadAd, with no network request, whereas the real
     * AdView loads asynchronously and reports the result later.
     */
    fun loadAd(request: AdRequest) {
        responseInfo = ResponseInfo(null)
        loaded = true
        adListener?.onAdLoaded()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loaded) adListener?.onAdImpression()
    }

    fun pause() {}
    fun resume() {}
    fun destroy() {
        loaded = false
    }
}

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: com.google.android.gms.ads.initialization.OnInitializationCompleteListener) =
        listener.onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus())
}

class AdLoader private constructor(private val nativeListener: com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener?) {
    fun loadAd(request: AdRequest) {
        nativeListener?.onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd())
    }

    class Builder(context: Context, adUnitId: String) {
        private var nativeListener: com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener? = null
        fun forNativeAd(listener: com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener) = apply { nativeListener = listener }
        /**
         * The listener is dropped here, so it never hears of loads or clicks; the real builder
         * keeps it for the ad's events.
         */
        fun withAdListener(listener: AdListener) = this
        fun build() = AdLoader(nativeListener)
    }
}

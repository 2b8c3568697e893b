// Stand-in for AppLovin MAX ad formats (com.applovin.mediation.ads): a load completes at once with a blank ad;
// a show calls the display and hidden callbacks in order (a rewarded ad reports its reward between them).
package com.applovin.mediation.ads

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

class MaxInterstitialAd(adUnitId: String, activity: Activity) {
    private var listener: MaxAdListener? = null
    var isReady = false
        private set

    fun setListener(listener: MaxAdListener?) {
        this.listener = listener
    }

    fun loadAd() {
        isReady = true
        listener?.onAdLoaded(MaxAd())
    }

    fun showAd(placement: String?) {
        isReady = false
        val ad = MaxAd()
        listener?.onAdDisplayed(ad)
        listener?.onAdHidden(ad)
    }

    fun destroy() {
        listener = null
    }
}

class MaxRewardedAd private constructor() {
    private var listener: MaxRewardedAdListener? = null

    fun setListener(listener: MaxRewardedAdListener?) {
        this.listener = listener
    }

    fun loadAd() = listener?.onAdLoaded(MaxAd())

    fun showAd() {
        val ad = MaxAd()
        listener?.onAdDisplayed(ad)
        listener?.onUserRewarded(ad, MaxReward())
        listener?.onAdHidden(ad)
    }

    companion object {
        private val instances = HashMap<String, MaxRewardedAd>()

        @JvmStatic
        fun getInstance(adUnitId: String, activity: Activity) = instances.getOrPut(adUnitId) { MaxRewardedAd() }
    }
}

class MaxAdView(adUnitId: String, context: Context) : FrameLayout(context) {
    private var listener: MaxAdViewAdListener? = null

    fun setListener(listener: MaxAdViewAdListener?) {
        this.listener = listener
    }

    fun loadAd() = listener?.onAdLoaded(MaxAd())

    /**
     * Both are empty here; in the SDK they start and stop the banner's automatic reloading.
     */
    fun startAutoRefresh() {}
    fun stopAutoRefresh() {}
    fun destroy() {
        listener = null
    }
}

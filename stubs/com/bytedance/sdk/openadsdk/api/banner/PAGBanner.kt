// Stand-in for Pangle banners (com.bytedance.sdk.openadsdk.api.banner): no network; a load completes at once with a
// blank ad that has no view.
package com.bytedance.sdk.openadsdk.api.banner

import android.content.Context
import android.view.View

class PAGBannerSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER_W_320_H_50 = PAGBannerSize(320, 50)
        @JvmField val BANNER_W_300_H_250 = PAGBannerSize(300, 250)
        @JvmField val BANNER_W_728_H_90 = PAGBannerSize(728, 90)

        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = PAGBannerSize(width, 50)

        @JvmStatic
        fun getInlineAdaptiveBannerAdSize(width: Int, height: Int) = PAGBannerSize(width, height)
    }
}

/**
 * The size is dropped here, while the SDK's request keeps it for the ad load.
 */
class PAGBannerRequest(bannerSize: PAGBannerSize) {
    var adString: String? = null
    var extraInfo: Map<String, Any?> = emptyMap()
}

interface PAGBannerAdLoadListener {
    fun onAdLoaded(ad: PAGBannerAd)
    fun onError(code: Int, message: String)
}

class PAGBannerAd private constructor() {
    val bannerView: View? = null

    companion object {
        @JvmStatic
        fun loadAd(placementId: String, request: PAGBannerRequest, listener: PAGBannerAdLoadListener) =
            listener.onAdLoaded(PAGBannerAd())
    }
}

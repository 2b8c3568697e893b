// Stand-in for AppLovin MAX native ads (com.applovin.mediation.nativeAds): only the members the app calls.
package com.applovin.mediation.nativeAds

import android.view.View

open class MaxNativeAd

/**
 * Not a view here, unlike the SDK's MaxNativeAdView, which is a FrameLayout.
 */
class MaxNativeAdView {
    companion object {
        /** The SDK's click handling for a native ad view: nothing to do without a network. */
        @JvmStatic
        fun b(ad: MaxNativeAd, view: View) {}
    }
}

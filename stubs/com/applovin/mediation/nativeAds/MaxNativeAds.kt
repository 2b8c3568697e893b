// Stand-in for AppLovin MAX native ads (com.applovin.mediation.nativeAds): only the members the app calls.
package com.applovin.mediation.nativeAds

import android.content.Context
import android.view.View
import android.widget.FrameLayout

open class MaxNativeAd

class MaxNativeAdView(context: Context) : FrameLayout(context) {
    companion object {
        /** The SDK's click handling for a native ad view: nothing to do without a network. */
        @JvmStatic
        fun b(ad: MaxNativeAd, view: View) {}
    }
}

// Stand-in for Google Mobile Ads native ads (com.google.android.gms.ads.nativead): a plain ad, a headline and a call to action, no art.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.OnPaidEventListener

class NativeAd {
    val headline: String? = "Test ad"
    val body: String? = null
    val callToAction: String? = "Open"
    val icon: Image? = null
    val mediaContent: MediaContent? = null

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {}

    fun destroy() {}

    class Image(val drawable: Drawable?)

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun setMediaContent(mediaContent: MediaContent?) {}
}

class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun setIconView(view: View?) {}
    fun setHeadlineView(view: View?) {}
    fun setBodyView(view: View?) {}
    fun setMediaView(view: MediaView?) {}
    fun setCallToActionView(view: View?) {}
    /**
     * Does nothing, so no impression or click is tracked; the real view registers the ad with its
     * asset views.
     */
    fun setNativeAd(nativeAd: NativeAd) {}
}

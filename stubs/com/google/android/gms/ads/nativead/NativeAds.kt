// Stand-in for Google Mobile Ads native ads (com.google.android.gms.ads.nativead): a blank ad.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.OnPaidEventListener

class NativeAd {
    val headline: String? = ""
    val body: String? = null
    val callToAction: String? = null
    val icon: Image? = null
    val mediaContent: MediaContent? = null
    private var paidListener: OnPaidEventListener? = null

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        paidListener = listener
    }

    fun destroy() {
        paidListener = null
    }

    class Image(val drawable: Drawable?)

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var content: MediaContent? = null
    fun setMediaContent(mediaContent: MediaContent?) {
        content = mediaContent
    }
}

class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val assetViews = HashMap<String, View?>()
    private var ad: NativeAd? = null
    fun setIconView(view: View?) { assetViews["icon"] = view }
    fun setHeadlineView(view: View?) { assetViews["headline"] = view }
    fun setBodyView(view: View?) { assetViews["body"] = view }
    fun setMediaView(view: MediaView?) { assetViews["media"] = view }
    fun setCallToActionView(view: View?) { assetViews["call_to_action"] = view }
    fun setNativeAd(nativeAd: NativeAd) { ad = nativeAd }
    fun destroy() { ad = null }
}

package unnamed

import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/** Binds the ad's remaining assets; NativeAd has none beyond those UiCallback binds. */
@Suppress("UNUSED_PARAMETER")
fun ElementKind.Companion.bindNativeAd(adView: NativeAdView, ad: NativeAd) {
}

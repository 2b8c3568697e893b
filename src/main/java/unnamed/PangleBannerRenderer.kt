/*
 * Connects the Google Mobile Ads mediation API to the Pangle banner SDK. PangleBannerRenderer
 * holds the mediation configuration, the load callback and the container the banner goes into.
 * PangleBannerLoadListener receives the SDK's load result: on success it adds the banner view to
 * that container and reports success; on error it wraps the SDK error, logs it and reports
 * failure. PangleErrors tags each error with either the adapter's or the SDK's domain.
 * PangleRequestHelper copies the mediation extras onto the Pangle request.
 */
package unnamed

import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration

/** The Pangle adapter's banner: PangleBannerAdLoader fills bannerContainer and reports to loadCallback. */
class PangleBannerRenderer(
    @JvmField val adConfiguration: MediationBannerAdConfiguration,
    @JvmField val loadCallback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>,
    @JvmField val sdkFactory: Any,
    @JvmField val sdkLoader: Any
) : MediationBannerAd {
    /**
     * Stays null until it is set; onAdLoaded adds the banner view only when the container is
     * non-null.
     */
    @JvmField var bannerContainer: FrameLayout? = null
}

interface PangleInitListener {
    fun onInitializeSuccess()
    fun onLoadFailed(adError: AdError)
}

class PangleBannerLoadListener(private val loader: PangleBannerAdLoader) : PAGBannerAdLoadListener {
    override fun onAdLoaded(ad: PAGBannerAd) {
        ad.bannerView?.let { loader.adapter.bannerContainer?.addView(it) }
        loader.adapter.loadCallback.onSuccess(loader.adapter)
    }

    override fun onError(code: Int, message: String) {
        val error = PangleErrors.createSdkError(code, message)
        android.util.Log.w(com.google.ads.mediation.pangle.PangleMediationAdapter.TAG, error.toString())
        // The failure reaches the mediation callback with the SDK's code and message unchanged.
        loader.adapter.loadCallback.onFailure(error)
    }
}

object PangleErrors {
    /**
     * Adapter-side errors use the adapter's domain and SDK-reported errors use the SDK's, so logs
     * show which side a failure came from.
     */
    @JvmStatic
    fun createAdapterError(code: Int, message: String) = AdError(code, message, "com.google.ads.mediation.pangle")

    @JvmStatic
    fun createSdkError(code: Int, message: String) = AdError(code, message, "com.pangle.ads")
}

object PangleRequestHelper {
    /** Passes the mediation extras on to the Pangle request. */
    @JvmStatic
    fun applyExtras(request: PAGBannerRequest, adString: String?, configuration: MediationBannerAdConfiguration) {
        val extras = configuration.mediationExtras
        // Every key in the extras Bundle is copied with its raw value, replacing any extraInfo
        // already on the request.
        request.extraInfo = extras.keySet().associateWith { extras.get(it) }
    }
}

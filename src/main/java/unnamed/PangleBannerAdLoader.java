/*
 * Loads a Pangle banner once the Pangle SDK reports that it is initialized. onInitializeSuccess
 * maps the AdSize from the adapter's mediation config to a Pangle banner size, creates a container
 * view, builds a request with the ad string and extras, and starts the load with a listener bound
 * to this loader. An unmatched size and an init failure both go to the adapter's loadCallback.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize;
import com.google.ads.mediation.pangle.PangleMediationAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;

public final class PangleBannerAdLoader implements PangleInitListener {
    public final PangleBannerRenderer adapter;
    public final Context context;
    public final String adString;
    public final String adUnitId;

    public PangleBannerAdLoader(PangleBannerRenderer renderer, Context context, String adString, String adUnitId) {
        this.adapter = renderer;
        this.context = context;
        this.adString = adString;
        this.adUnitId = adUnitId;
    }

    @Override // unnamed.PangleInitListener
    public final void onInitializeSuccess() {
        MediationBannerAdConfiguration adConfiguration = this.adapter.adConfiguration;
        AdSize adSize = adConfiguration.getAdSize();
        Context context = this.context;
        PAGBannerSize pAGBannerSize = null;
        // A null AdSize leaves the size null, which leads to the invalid-size error 102 below.
        if (adSize != null) {
            // The three fixed sizes are tried first, each by exact width and height; for example,
            // a 300x250 request maps to BANNER_W_300_H_250.
            if (adSize.getWidth() == PAGBannerSize.BANNER_W_320_H_50.getWidth() && adSize.getHeight() == PAGBannerSize.BANNER_W_320_H_50.getHeight()) {
                pAGBannerSize = PAGBannerSize.BANNER_W_320_H_50;
            } else if (adSize.getWidth() == PAGBannerSize.BANNER_W_300_H_250.getWidth() && adSize.getHeight() == PAGBannerSize.BANNER_W_300_H_250.getHeight()) {
                pAGBannerSize = PAGBannerSize.BANNER_W_300_H_250;
            } else if (adSize.getWidth() == PAGBannerSize.BANNER_W_728_H_90.getWidth() && adSize.getHeight() == PAGBannerSize.BANNER_W_728_H_90.getHeight()) {
                pAGBannerSize = PAGBannerSize.BANNER_W_728_H_90;
            } else {
                // For any other size, the anchored adaptive size for the requested width is used
                // only if its height also matches; otherwise an inline adaptive size is built from
                // the requested width and height.
                PAGBannerSize currentOrientationAnchoredAdaptiveBannerAdSize = PAGBannerSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adSize.getWidth());
                if (adSize.getWidth() == currentOrientationAnchoredAdaptiveBannerAdSize.getWidth() && adSize.getHeight() == currentOrientationAnchoredAdaptiveBannerAdSize.getHeight()) {
                    pAGBannerSize = currentOrientationAnchoredAdaptiveBannerAdSize;
                } else {
                    pAGBannerSize = PAGBannerSize.getInlineAdaptiveBannerAdSize(adSize.getWidth(), adSize.getHeight());
                }
            }
        }
        if (pAGBannerSize == null) {
            AdError error = PangleErrors.createAdapterError(102, "Failed to request banner ad from Pangle. Invalid banner size.");
            Log.w(PangleMediationAdapter.TAG, error.toString());
            this.adapter.loadCallback.onFailure(error);
            return;
        }
        // The container is built on the same context and stored on the adapter before the load
        // begins.
        FrameLayout frameLayout = new FrameLayout(context);
        this.adapter.bannerContainer = frameLayout;
        this.adapter.sdkFactory.getClass();
        PAGBannerRequest pAGBannerRequest = new PAGBannerRequest(pAGBannerSize);
        String str = this.adString;
        // The ad string is set on the request and also passed, together with the mediation config,
        // to applyExtras.
        pAGBannerRequest.setAdString(str);
        PangleRequestHelper.applyExtras(pAGBannerRequest, str, adConfiguration);
        this.adapter.sdkLoader.getClass();
        // The load result goes to a PangleBannerLoadListener that holds this loader.
        PAGBannerAd.loadAd(this.adUnitId, pAGBannerRequest, new PangleBannerLoadListener(this));
    }

    @Override // unnamed.PangleInitListener
    public final void onLoadFailed(AdError adError) {
        // An init failure is logged and forwarded unchanged to the same callback that handles load
        // failures.
        Log.w(PangleMediationAdapter.TAG, adError.toString());
        this.adapter.loadCallback.onFailure(adError);
    }
}

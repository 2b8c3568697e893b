/*
 * Routes interstitial show, dismiss and failure events for two ad back ends through one class.
 * Each constructor fixes mode, and every event method switches on it. The shared fields change
 * meaning by mode: adObject is a cleanup callback or a MaxAdsManager, and owner is an
 * AdmobAdsManager or an Activity. On the Admob path, a cleanup flag is set on show and cleared on
 * dismiss or failure. On the Max path, the stored ad is dropped and a new one is loaded.
 */
package unnamed;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;

public final class InterstitialAdCallback extends AdShowListener {
    /**
     * The first constructor sets 0 and the second sets 1; each switch sends any non-zero value to
     * the Max branch.
     */
    public final int mode;
    public final Object adObject;
    public final DismissCallbackWrapper failureCallback;
    public final Object owner;
    public final AdShowTracker dismissCallback;
    public final String placement;
    public final Callback showCallback;

    public InterstitialAdCallback(AdCleanupCallback cleanupCallback, DismissCallbackWrapper dismissCallbackWrapper, AdmobAdsManager admobAdsManager, AdShowTracker adShowTracker, String str, Callback callback) {
        this.mode = 0;
        this.adObject = cleanupCallback;
        this.failureCallback = dismissCallbackWrapper;
        this.owner = admobAdsManager;
        this.dismissCallback = adShowTracker;
        this.placement = str;
        this.showCallback = callback;
    }

    public final void onAdDismissed(Object obj) {
        int i2 = this.mode;
        AdShowTracker adShowTracker = this.dismissCallback;
        Object obj2 = this.owner;
        Object obj3 = this.adObject;
        switch (i2) {
            case 0:
                ((AdInstance) obj).getClass();
                DebugLog.log("AdmobMediation interstitial dismissed");
                adShowTracker.invoke();
                ((AdCleanupCallback) obj3).invoke();
                ((AdmobAdsManager) obj2).interstitialCleanupDone.set(false);
                return;
            default:
                ((AdInstance) obj).getClass();
                DebugLog.log("MaxInterstitialAd dismissed");
                MaxAdsManager maxAdsManager = (MaxAdsManager) obj3;
                // Drops the shown ad, then starts loading the next one with the Activity held in
                // owner.
                maxAdsManager.interstitialAd = null;
                maxAdsManager.loadInterstitial((Activity) obj2);
                adShowTracker.invoke();
                return;
        }
    }

    public final void onAdFailedToShow(Object obj, String str) {
        int i2 = this.mode;
        DismissCallbackWrapper dismissCallbackWrapper = this.failureCallback;
        Object obj2 = this.owner;
        Object obj3 = this.adObject;
        switch (i2) {
            case 0:
                ((AdInstance) obj).getClass();
                str.getClass();
                Log.i(DebugLog.TAG, "AdmobMediation onAdFailedToShow ".concat(str));
                ((AdCleanupCallback) obj3).invoke();
                dismissCallbackWrapper.invoke(str);
                ((AdmobAdsManager) obj2).interstitialCleanupDone.set(false);
                return;
            default:
                ((AdInstance) obj).getClass();
                str.getClass();
                MaxAdsManager maxAdsManager = (MaxAdsManager) obj3;
                maxAdsManager.interstitialAd = null;
                maxAdsManager.loadInterstitial((Activity) obj2);
                dismissCallbackWrapper.invoke(str);
                return;
        }
    }

    public final void onAdShowed(Object obj) {
        int i2 = this.mode;
        Object obj2 = this.owner;
        Object obj3 = this.adObject;
        switch (i2) {
            case 0:
                ((AdInstance) obj).getClass();
                DebugLog.log("AdmobMediation interstitial showed");
                AdmobAdsManager admobAdsManager = (AdmobAdsManager) obj2;
                // Clears the stored ad on show, so the same interstitial is never shown twice.
                admobAdsManager.interstitialAd = null;
                PreferenceStore.recordShow("interstitial");
                String str = this.placement;
                HashMap params = new HashMap<>();
                params.put("placement", str);
                PreferenceStore.logEvent(ParamsConverter.convert(params), "show_interstitial");
                // Increments once per show; the new total is saved as the "inter_count" property
                // and then reported.
                admobAdsManager.interstitialRetryCount++;
                PreferenceStore.setProperty("inter_count", String.valueOf(admobAdsManager.interstitialRetryCount));
                this.showCallback.invoke();
                admobAdsManager.reportCounter("inter_count");
                admobAdsManager.interstitialCleanupDone.set(true);
                return;
            default:
                ((AdInstance) obj).getClass();
                DebugLog.log("MaxInterstitialAd showed");
                ((MaxAdsManager) obj3).interstitialAd = null;
                PreferenceStore.recordShow("interstitial");
                String str2 = this.placement;
                HashMap params2 = new HashMap<>();
                params2.put("placement", str2);
                PreferenceStore.logEvent(ParamsConverter.convert(params2), "show_interstitial");
                this.showCallback.invoke();
                return;
        }
    }

    /**
     * Builds the Max-path callback (mode 1); owner holds the Activity that is used to reload after
     * a dismiss or failure.
     */
    public InterstitialAdCallback(MaxAdsManager maxAdsManager, String str, Callback callback, Activity activity, AdShowTracker adShowTracker, DismissCallbackWrapper dismissCallbackWrapper) {
        this.mode = 1;
        this.adObject = maxAdsManager;
        this.placement = str;
        this.showCallback = callback;
        this.owner = activity;
        this.dismissCallback = adShowTracker;
        this.failureCallback = dismissCallbackWrapper;
    }
}

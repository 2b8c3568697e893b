// Stand-in for Google Mobile Ads mediation types (com.google.android.gms.ads.mediation) used by the Pangle adapter.
package com.google.android.gms.ads.mediation

import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdSize

class MediationBannerAdConfiguration(val adSize: AdSize?, val mediationExtras: Bundle)

interface MediationBannerAd

interface MediationBannerAdCallback

interface MediationAdLoadCallback<A, C> {
    fun onSuccess(ad: A): C
    fun onFailure(error: AdError)
}

// Stand-in for AppLovin MAX mediation types (com.applovin.mediation).
package com.applovin.mediation

class MaxError(val message: String)

class MaxAd

/**
 * Lacks onAdClicked, which the SDK's listener also declares.
 */
interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)
    fun onAdDisplayed(ad: MaxAd)
    fun onAdHidden(ad: MaxAd)
    fun onAdLoadFailed(adUnitId: String, error: MaxError)
    fun onAdDisplayFailed(ad: MaxAd, error: MaxError)
}

interface MaxAdViewAdListener : MaxAdListener

class MaxReward

interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(ad: MaxAd, reward: MaxReward)
}

// Stand-in for the Pangle adapter of Google Mobile Ads mediation (com.google.ads.mediation.pangle): its log tag.
package com.google.ads.mediation.pangle

object PangleMediationAdapter {
    const val TAG = "PangleMediationAdapter"
}

/*
 * Ad unit ids and remote config defaults. Each AdIdConfig holds one network's ids per ad format.
 * AdConfigHolder.waterfallIds starts empty; the banner and native registries read it, and it is
 * filled at runtime. The constants at the end are JSON strings used as default values.
 */
package unnamed

/** One network's ad unit ids per format: "id" is the unit used, "ids_waterfall" the optional waterfall. */
class AdIdConfig(
    val bannerMap: Map<String, Any>,
    val nativeMap: Map<String, Any>,
    val appOpenMap: Map<String, Any>,
    val interstitialMap: Map<String, Any>,
    val rewardedMap: Map<String, Any>,
    val rewardedInterstitialMap: Map<String, Any>
)

object AdConfigHolder {
    /**
     * Keyed by format, such as "banner_ads" and "native_ads". A missing key means no waterfall for
     * that format.
     */
    val waterfallIds = HashMap<String, List<*>>()
}

object AdsConstants {
    private fun ids(id: String): Map<String, Any> = mapOf("id" to id)

    // Google's published test ad units
    private const val NATIVE_ID = "ca-app-pub-3940256099942544/2247696110"

    val admobIds = AdIdConfig(
        ids("ca-app-pub-3940256099942544/6300978111"),
        ids(NATIVE_ID),
        ids("ca-app-pub-3940256099942544/9257395921"),
        ids("ca-app-pub-3940256099942544/1033173712"),
        ids("ca-app-pub-3940256099942544/5224354917"),
        ids("ca-app-pub-3940256099942544/5354046379")
    )

    val maxIds = AdIdConfig(
        ids("max_banner"), ids("max_native"), ids("max_app_open"),
        ids("max_interstitial"), ids("max_rewarded"), ids("max_rewarded_interstitial")
    )

    /** The native ad unit of each screen, passed as the model of loadNativeAd. */
    val nativeScreenConfigs: Map<String, String> = listOf(
        "home", "download_history", "select_language", "onboarding1", "onboarding2"
    ).associateWith { NATIVE_ID }

    // Remote config defaults (JSON strings)
    const val disabledMediaSources = "{}"
    const val supportedPlatforms = "[]"
    const val copyrightList = "[]"
}

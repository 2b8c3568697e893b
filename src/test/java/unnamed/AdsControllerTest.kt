/*
 * Robolectric tests of ad gating. Ads initialise only after consent. Interstitials respect their
 * interval and stop after an ad-removal purchase. A reloaded native ad replaces only its own slot
 * in the pool. Each test first clears AdsController's flags, its show state and the native pool,
 * then drives time by advancing the main looper.
 */
package unnamed

import android.os.Looper
import com.google.android.gms.ads.nativead.NativeAd
import com.video.downloader.activity.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdsControllerTest {
    /**
     * Runs every main-looper task due within the given seconds, so delayed retries fire without
     * real waiting.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Before
    fun freshProcess() {
        // The app's singletons outlive one test here; a new process starts them empty.
        AdsController.adsTask = null
        AdsController.isAdsInitialized.set(false)
        AdsController.isPremium.set(false)
        AdsController.adsRemoved.set(false)
        AdsController.resetShowState()
        AdPoolManager.adPool.clear()
    }

    @Test
    fun adsInitialiseOnlyOnceConsentAllows() {
        idle()
        assertFalse(ConsentHolder.canRequestAds())
        assertFalse(AdsController.isAdsInitialized.get())
        // Setting up MainActivity is what obtains consent here; both flags are read again after
        // the looper drains.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        assertTrue(ConsentHolder.canRequestAds())
        assertTrue(AdsController.isAdsInitialized.get())
    }

    @Test
    fun interstitialWaitsForTheIntervalAndNeverShowsToPremium() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity asked for the interstitial before consent; the request is retried each second.
        idle(2)
        assertTrue(AdsController.canShowInterstitial())
        var closed = false
        AdsController.showFullscreenAd(activity, "home", null, { closed = true }, null)
        // The close callback has already run by the time showFullscreenAd returns.
        assertTrue(closed)
        assertFalse(AdsController.canShowInterstitial())
        // interval_show_inter is 30 s: move the show back in time instead of waiting.
        AdsController.lastInterstitialShowTime -= 25_000
        // Moving the show 25 s back still falls inside the interval; another 5 s reaches 30 s and
        // allows a show again.
        assertFalse(AdsController.canShowInterstitial())
        AdsController.lastInterstitialShowTime -= 5_000
        assertTrue(AdsController.canShowInterstitial())
        // A completed ad-removal subscription blocks interstitials in both AdsController and
        // InterstitialAds.
        activity.billingManager!!.billingClient.completePurchaseForTest("subs.remove_ads_weekly")
        idle()
        assertFalse(AdsController.canShowInterstitial())
        assertFalse(InterstitialAds.canShowInterstitial())
    }

    @Test
    fun nativePoolReplacesTheAdAtItsIndex() {
        AdConfigHolder.waterfallIds["native_ads"] = listOf("unit-0", "unit-1")
        val manager = AdsController.manager as AdmobAdsManager
        manager.loadNativeAd(RuntimeEnvironment.getApplication(), "home", null, {}, CloseAdListener {})
        val pool = AdPoolManager.adPool["home"]!!
        // Two waterfall units give one pooled ad per index, 0 and 1.
        assertEquals(listOf(0, 1), pool.map { it.index }.sorted())
        val best = pool.single { it.index == 0 }.ad
        // A retry of index 1 (after two failures) loads a new ad.
        manager.nativeRetryCounts.set(mapOf(1 to 2))
        val fresh = NativeAd()
        val holder = AdHolder().apply { loading.set(true) }
        // The listener for unit-1 at index 1 receives the fresh ad as a load of that slot.
        AdmobNativeListener("unit-1", manager, "home", 1, 0L, holder, AdCallback(0, manager, "home")).onNativeAdLoaded(fresh)
        assertFalse(holder.loading.get())
        val after = AdPoolManager.adPool["home"]!!
        // The pool keeps its size. Index 1 is swapped, while index 0 and the cached ad for home
        // stay the earlier best one, and the retry counts are cleared.
        assertEquals(2, after.size)
        assertSame(fresh, after.single { it.index == 1 }.ad)
        assertSame(best, after.single { it.index == 0 }.ad)
        assertSame(best, manager.adCache.value!!["home"]!!.ad)
        assertEquals(emptyMap<Int, Int>(), manager.nativeRetryCounts.get())
    }
}

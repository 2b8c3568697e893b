/*
 * Robolectric tests of the premium flow through the real MainActivity, run against the stubbed
 * Play Billing client. They cover offers built from the stub's fixed catalogue, the Home paywall
 * and purchases the stub always answers as cancelled. They also cover the offer page that replaces
 * the main paywall when it closes, reconnecting after billing drops, and a completed purchase that
 * turns ads off and lifts the daily download limit. Each test starts from home(), and every click
 * is followed by looper.idle(), because the stub posts its answers to the main looper and these
 * only arrive once the looper runs.
 */
package unnamed

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.all.social.video.downloader.R
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.video.downloader.activity.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** A returning user's start, run until Home shows. */
    private fun home(): MainActivity {
        // commit() writes synchronously, so the language code is stored before the activity is
        // built.
        PrefsHelper.prefs(RuntimeEnvironment.getApplication()).edit().putString("pref_language_code", "en").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Twelve seconds of simulated time let delayed startup messages run before the test looks
        // for Home.
        looper.idleFor(Duration.ofSeconds(12))
        return activity
    }

    /**
     * The cast to HomeFragment throws if Home is not the fragment under that tag, so a test fails
     * at once when startup has not reached Home.
     */
    private fun clickPremium(activity: MainActivity) {
        (activity.supportFragmentManager.findFragmentByTag("FragmentHome") as HomeFragment).binding.homeButton.performClick()
        looper.idle()
    }

    private fun paywall(activity: MainActivity) =
        (activity.supportFragmentManager.findFragmentByTag(PaywallType.MAIN.tag) as PaywallFragment).requireView()

    /**
     * Walks the view tree depth first in child order and keeps the text of each shown TextView.
     * isShown is false for a view or any of its parents that is hidden, so hidden copy never
     * reaches the assertions.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.takeIf { it.isShown }?.text?.toString())

    @Test
    fun buildOffersOnCatalogue() {
        // The stub prices weekly at $1.99, monthly at $4.99 and yearly at $29.99. The expected
        // figures match yearly split into weeks and months (29.99 / 52 ≈ 0.58, 29.99 / 12 ≈ 2.50)
        // and 1 − 29.99 / (1.99 × 52) ≈ 0.71.
        val o = SubscriptionCheck.buildOffers(home().billingManager)!!
        assertEquals(listOf("$1.99", "$4.99", "$29.99"), listOf(o.weekly, o.monthly, o.yearly).map { it.formattedPrice })
        // Only weekly has a free P3D phase, so it alone gets 3 trial days; monthly's intro phase
        // is paid, so it gives no trial.
        assertEquals(listOf(3, null, null), listOf(o.weekly, o.monthly, o.yearly).map { it.trialDays })
        // The stub gives each offer the token "$id:$token", so this shows weekly uses its
        // free-trial offer, not the base plan.
        assertEquals("subs.remove_ads_weekly:trial", o.weekly.offerToken)
        assertEquals(listOf("$0.58", "$2.50"), listOf(o.perWeekPrice, o.perMonthPrice))
        assertEquals(71, o.savingsPercent)
    }

    @Test
    fun homePremiumButtonOpensPaywallWithThreePlans() {
        val activity = home()
        clickPremium(activity)
        val shown = texts(paywall(activity))
        for (t in listOf("3 days free, then $1.99", "Monthly", "$4.99", "$29.99 billed yearly", "$2.50", "Best value · save 71%"))
            assertTrue("$t in $shown", t in shown)
    }

    @Test
    fun purchaseAnsweredUnpaidLeavesAppFree() {
        val activity = home()
        clickPremium(activity)
        val flow = mutableListOf<Boolean?>()
        // Records every value of the holder in order. The expected false, true, false ends only
        // after the stub's posted USER_CANCELED answer has been delivered.
        activity.billingManager!!.messageHolder.observeForever { flow += it }
        paywall(activity).findViewById<View>(R.id.btn_cta).performClick()
        looper.idle()
        assertEquals(listOf(false, true, false), flow)
        assertFalse(activity.billingManager!!.isPremium())
        // Null means no reason to block ads, so a cancelled purchase leaves ads on; after a
        // completed purchase this gives "Ads are removed".
        assertNull(AdsController.getAdBlockReason(false) { true })
    }

    /** Closes the main paywall, sees the page it opens, buys there (answered unpaid) and closes that page too. */
    private fun closeMainThenOfferPage(type: PaywallType, shown: List<String>) {
        val activity = home()
        clickPremium(activity)
        var ended = false
        // The guard's callback must not fire when the main paywall closes or when the purchase is
        // cancelled. It fires only once the offer page itself closes.
        AttributionGuard.current!!.callbacks += { ended = true }
        paywall(activity).findViewById<View>(R.id.btn_close).performClick()
        looper.idle()
        val fm = activity.supportFragmentManager
        // The main paywall is gone before the offer page is looked up, so the page replaces it
        // rather than stacking on top.
        assertNull(fm.findFragmentByTag(PaywallType.MAIN.tag))
        val page = (fm.findFragmentByTag(type.tag) as PaywallPage).requireView()
        assertEquals(shown, texts(page))
        val flow = mutableListOf<Boolean?>()
        activity.billingManager!!.messageHolder.observeForever { flow += it }
        page.findViewById<View>(R.id.btn_cta).performClick()
        looper.idle()
        assertEquals(listOf(false, true, false), flow)
        assertFalse(activity.billingManager!!.isPremium())
        assertFalse(ended)
        page.findViewById<View>(R.id.btn_close).performClick()
        looper.idle()
        assertTrue(ended)
        assertNull(fm.findFragmentByTag(type.tag))
    }

    @Test
    fun closingPaywallOpensTrialPage() =
        closeMainThenOfferPage(PaywallType.TRIAL, listOf("3 days free, then $1.99", "Start 3-day free trial"))

    @Test
    fun closingPaywallWithoutTrialOpensLimitedOfferPage() {
        // The stub lists the trial offer ahead of the base one, so dropping the first offer leaves
        // weekly with no free trial. The app then falls back to monthly's limited offer of 3
        // cycles at 2_490_000 micros, shown as "$2.49/month for 3 months".
        val weekly = BillingClient.catalogue[0]
        BillingClient.catalogue[0] = ProductDetails(weekly.productId, weekly.productType, weekly.subscriptionOfferDetails!!.drop(1))
        try {
            closeMainThenOfferPage(PaywallType.LIMITED, listOf("$2.49/month for 3 months, then $4.99/month", "Upgrade"))
        } finally {
            // catalogue is a shared companion list, so it is restored even when the assertions
            // fail, or later tests would see weekly without its trial.
            BillingClient.catalogue[0] = weekly
        }
    }

    @Test
    fun billingUnsupportedTellsUserAndReconnects() {
        val activity = home()
        val client = activity.billingManager!!.billingClient
        // With the connection closed, isReady is false, so the premium click finds billing
        // unavailable. Only startConnection sets CONNECTED in the stub, so isReady being true
        // afterwards proves the app reconnected.
        client.endConnection()
        clickPremium(activity)
        assertEquals(activity.getString(R.string.message_billing_not_support), ShadowToast.getTextOfLatestToast())
        assertTrue(client.isReady)
    }

    @Test
    fun completedPurchaseTurnsAdsOffAndLiftsDailyLimit() {
        val activity = home()
        val fm = activity.supportFragmentManager
        PreferenceStore.dailyDownloadTime = ShadowSystem.currentTimeMillis() // the clock DateUtils.isToday reads here
        // Starting today's count at the remote limit makes the first download open
        // DialogReachLimit instead of downloading.
        val limit = RemoteConfig.getInt("free_daily_download").toLong()
        PreferenceStore.dailyDownloadCount = limit
        val download = {
            val item = DownloadItem("v1", title = "clip", url = "https://media.local/v.mp4", mimeType = "video/mp4", quality = "360p", resolution = "360")
            QualitySheetFragment(listOf(item), false).show(fm, "BottomSheetDownload")
            looper.idle()
            val sheet = fm.findFragmentByTag("BottomSheetDownload") as QualitySheetFragment
            sheet.rvQuality.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnDownload).performClick()
            looper.idle()
        }
        download()
        (fm.findFragmentByTag("DialogReachLimit") as ReachLimitDialogFragment).bind.removeAdsButton.performClick()
        looper.idle()
        assertNotNull(fm.findFragmentByTag(PaywallType.MAIN.tag))

        // The stub reports the purchase to the listener synchronously; idling then runs whatever
        // the app posts in response.
        activity.billingManager!!.billingClient.completePurchaseForTest("subs.remove_ads_monthly")
        looper.idle()
        assertTrue(activity.billingManager!!.isPremium())
        assertEquals("Ads are removed", AdsController.getAdBlockReason(false) { true })
        assertNull(fm.findFragmentByTag(PaywallType.MAIN.tag))
        // The count is already limit + 1 before download() runs again, so the download that hit
        // the limit is counted once the purchase lands.
        assertEquals(limit + 1, PreferenceStore.dailyDownloadCount)
        download()
        assertNull(fm.findFragmentByTag("DialogReachLimit"))
        // The second download goes past the limit without the dialog and is still counted.
        assertEquals(limit + 2, PreferenceStore.dailyDownloadCount)
    }
}

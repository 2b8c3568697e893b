/*
 * Runs the subscription paywall flow. show builds the offers from the billing manager and falls
 * back to a direct purchase when they are missing. It then wraps the offers in a PageState,
 * records the first visit time, stores the state in AttributionGuard.current and opens the main
 * paywall dialog. The pages read that shared state: handleTrigger buys the plan a button names,
 * and finishFlow clears the state and runs the finish callbacks once. openPaywall and closePaywall
 * find dialogs by their PaywallType tag, so at most one dialog of each type is shown at a time.
 */
package unnamed

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.video.downloader.activity.MainActivity

/**
 * tag is also the fragment tag used to find an open dialog of this type.
 */
enum class PaywallType(val screenName: String, val analyticsKey: String, val tag: String) {
    MAIN("main", "paywall_main", "PaywallMain"),
    TRIAL("trial", "paywall_trial", "PaywallTrial"),
    LIMITED("limited", "paywall_limited", "PaywallLimited")
}

/** Plans a paywall button buys; ordinals are the listener indexes: 0 weekly, 1 yearly, 2 monthly. */
enum class PaywallTrigger { WEEKLY, YEARLY, MONTHLY }

enum class AccessState { NONE, TRIAL, LIMITED }

data class WeeklyOffer(val price: String, val trialDays: Int?)

data class MonthlyOffer(val price: String)

data class YearlyOffer(val price: String, val monthlyPrice: String?, val savePercent: Int?)

/** One paywall flow: its offers, what the pages show, and the callbacks run when it ends. */
class PageState(
    val offers: PaywallOffers,
    val state: PaywallUiState,
    val source: String?,
    val hasPurchaseSheet: Boolean = false,
    val firstVisitOverridden: Boolean = false,
    val firstVisitMillis: Long = 0L
) {
    /**
     * finishFlow runs these and then empties the list; more than one finish callback can be
     * queued.
     */
    val callbacks = ArrayList<() -> Unit>()
}

/**
 * Holds the single active flow; start overwrites it, so finishFlow only runs the latest flow's
 * callbacks.
 */
object AttributionGuard {
    @JvmField
    var current: PageState? = null
}

object PaywallLauncher {
    @JvmStatic
    fun show(activity: MainActivity, source: String?, onFinish: (() -> Unit)?) {
        // Without a billing manager nothing is shown and onFinish is not called.
        val manager = activity.billingManager ?: return
        // Without all three plans there is no paywall: the direct purchase is offered instead.
        val offers = SubscriptionCheck.buildOffers(manager) ?: return manager.launchPurchase(activity)
        start(activity, PageState(offers, uiState(offers), source), onFinish)
    }

    @JvmStatic
    fun showDebugPreview(activity: MainActivity, noTrial: Boolean) {
        val offers = SubscriptionCheck.buildOffers(activity.billingManager) ?: return
        val state = uiState(offers)
        // noTrial clears the weekly trial days, so the pages render as if there were no trial; the
        // preview has no finish callback.
        start(activity, PageState(offers, if (noTrial) state.copy(weekly = state.weekly.copy(trialDays = null)) else state, "debug"), null)
    }

    private fun uiState(o: PaywallOffers) = PaywallUiState(
        WeeklyOffer(o.weekly.formattedPrice, o.weekly.trialDays),
        MonthlyOffer(o.monthly.formattedPrice),
        YearlyOffer(o.yearly.formattedPrice, o.perMonthPrice, o.savingsPercent),
        o.zeroPrice,
        o.limitedOffer
    )

    private fun start(activity: FragmentActivity, state: PageState, onFinish: (() -> Unit)?) {
        val prefs = activity.applicationContext.getSharedPreferences("paywall", 0)
        // Written only once, so first_visit_millis keeps the time of the very first paywall across
        // all flows.
        if (!prefs.contains("first_visit_millis")) prefs.edit().putLong("first_visit_millis", System.currentTimeMillis()).apply()
        if (onFinish != null) state.callbacks.add(onFinish)
        AttributionGuard.current = state
        openPaywall(activity, PaywallType.MAIN)
    }

    @JvmStatic
    fun openPaywall(activity: FragmentActivity, type: PaywallType) {
        val fm = activity.supportFragmentManager
        // A dialog of this type that is already showing is left alone, so repeated calls do not
        // stack duplicates.
        if (fm.findFragmentByTag(type.tag) == null) when (type) {
            PaywallType.MAIN -> PaywallFragment()
            PaywallType.TRIAL -> TrialPaywallFragment()
            PaywallType.LIMITED -> LimitedPaywallFragment()
        }.show(fm, type.tag)
    }

    @JvmStatic
    fun closePaywall(activity: FragmentActivity, type: PaywallType) {
        (activity.supportFragmentManager.findFragmentByTag(type.tag) as? DialogFragment)?.dismissAllowingStateLoss()
    }

    @JvmStatic
    fun finishFlow() {
        // Clearing current before the callbacks run makes a second finishFlow, even one made from
        // inside a callback, return at once.
        val state = AttributionGuard.current ?: return
        AttributionGuard.current = null
        // A callback that throws is skipped, so the remaining callbacks still run.
        for (callback in state.callbacks) runCatching { callback() }
        state.callbacks.clear()
    }

    @JvmStatic
    fun handleTrigger(activity: MainActivity, type: PaywallType, trigger: PaywallTrigger) {
        // With no active flow, the tap does nothing.
        val offers = AttributionGuard.current?.offers ?: return
        val plan = when (trigger) {
            PaywallTrigger.WEEKLY -> offers.weekly
            PaywallTrigger.YEARLY -> offers.yearly
            PaywallTrigger.MONTHLY -> offers.monthly
        }
        // For example, YEARLY launches the purchase for offers.yearly; nothing happens if the
        // activity has no billing manager.
        activity.billingManager?.launchPurchase(activity, plan)
    }
}

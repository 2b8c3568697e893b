/*
 * Two follow-up paywall pages that share the paywall_offer layout and differ in the PaywallType
 * they report and what they bind. The trial page fills its text line and button with the weekly
 * trial days and price, and buys the weekly plan through PaywallLauncher.handleTrigger. The
 * limited page shows the limited offer's intro and regular prices and sends its button through
 * ClickDispatcher. Both end the whole flow in onContentReady by closing their own dialog and then
 * calling finishFlow.
 */
package unnamed

import android.view.View
import android.widget.TextView
import com.all.social.video.downloader.R
import com.video.downloader.activity.MainActivity

/** Trial page, shown when the main paywall closes: the weekly plan's free trial, bought with its button. */
class TrialPaywallFragment : PaywallPage() {

    override fun getLayoutId(): Int = R.layout.paywall_offer

    override fun getPaywallInfo(): PaywallType = PaywallType.TRIAL

    override fun bindContent(view: View, pageState: PageState) {
        setCloseButton(view.findViewById(R.id.btn_close))
        val weekly = pageState.state.weekly
        // Missing trial days are shown as 0; for example, a null trialDays picks the plural form
        // for 0 and prints 0 in both texts.
        val days = weekly.trialDays ?: 0
        view.findViewById<TextView>(R.id.offer_line).text =
            resources.getQuantityString(R.plurals.paywall_trial_line, days, days, weekly.price)
        val cta = view.findViewById<TextView>(R.id.btn_cta)
        cta.text = getString(R.string.paywall_cta_start_trial, days)
        cta.setOnClickListener {
            (activity as? MainActivity)?.let { PaywallLauncher.handleTrigger(it, PaywallType.TRIAL, PaywallTrigger.WEEKLY) }
        }
    }

    /** Closing the last page ends the flow. */
    override fun onContentReady() {
        // Without an activity it returns before finishFlow, so the flow stays open.
        PaywallLauncher.closePaywall(activity ?: return, PaywallType.TRIAL)
        PaywallLauncher.finishFlow()
    }
}

/** Limited-offer page, shown when the main paywall closes without a trial: the monthly intro price. */
class LimitedPaywallFragment : PaywallPage() {

    override fun getLayoutId(): Int = R.layout.paywall_offer

    override fun getPaywallInfo(): PaywallType = PaywallType.LIMITED

    override fun bindContent(view: View, pageState: PageState) {
        setCloseButton(view.findViewById(R.id.btn_close))
        // With no limited offer, the page keeps the layout's default texts and its button gets no
        // click handler.
        val offer = pageState.state.limited ?: return
        view.findViewById<TextView>(R.id.offer_line).text = resources.getQuantityString(
            R.plurals.paywall_limited_line, offer.introMonths, offer.introPrice, offer.introMonths, offer.regularPrice
        )
        val cta = view.findViewById<TextView>(R.id.btn_cta)
        cta.setText(R.string.paywall_title_upgrade)
        cta.setOnClickListener(ClickDispatcher(this, 7))
    }

    /** Closing the last page ends the flow. */
    override fun onContentReady() {
        PaywallLauncher.closePaywall(activity ?: return, PaywallType.LIMITED)
        PaywallLauncher.finishFlow()
    }
}

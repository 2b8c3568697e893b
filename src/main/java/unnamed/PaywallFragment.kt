/*
 * Builds the main paywall page and routes the user to the next paywall once the content is ready.
 * bindContent must run first: it stores the pricing state, fills the benefit rows and the
 * highlighted title, styles the call-to-action glow, and picks the offer layout. With trial days,
 * the CTA starts the weekly trial and the yearly plan is shown as best value. Without them, the
 * CTA buys yearly and the weekly plan is shown. onContentReady uses the first-visit time and the
 * limited-offer day count to open the trial or limited paywall, or to close the flow.
 */
package unnamed

import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.math.MathUtils
import androidx.fragment.app.FragmentActivity

import com.all.social.video.downloader.R
import com.video.downloader.activity.MainActivity
import com.video.downloader.paywall.ui.PaywallGlowLayout

class PaywallFragment : PaywallPage() {

    private val type = PaywallType.MAIN
    private val layoutRes = R.layout.paywall_main

    override fun getPaywallInfo(): PaywallType =
        type

    override fun getLayoutId(): Int =
        layoutRes

    /**
     * This is set only in bindContent, so calling bindMonthlyPlan before bindContent would throw.
     */
    private lateinit var state: PaywallUiState
    private var contentView: View? = null

    override fun bindContent(view: View, config: PageState) {
        state = config.state

        contentView = view.findViewById(R.id.content)
        // The non-null assertion relies on the layout containing R.id.content.
        contentView!!.setBackground(BorderBackground(requireContext()))
        val closeButton = view.findViewById<View>(R.id.btn_close)

        setCloseButton(closeButton)
        view.findViewById<View>(R.id.btn_restore).setOnClickListener(RestorePurchasesListener(1, config, this))


        val benefits = view.findViewById<ViewGroup>(R.id.benefits)
        val benefitRes = intArrayOf(
            R.string.shop_feature_1,
            R.string.shop_feature_2,
            R.string.shop_feature_3,
            R.string.shop_feature_4
        )

        val inflater = LayoutInflater.from(benefits.context)

        // Every row after the first gets a 10dp top margin, so four features give three gaps.
        for (i in benefitRes.indices) {
            val row = inflater.inflate(R.layout.paywall_benefit_row, benefits, false)
            val tvText = row.findViewById<TextView>(R.id.benefit_text)
            tvText.setText(benefitRes[i])
            if (i > 0) {
                val params = row.layoutParams as ViewGroup.MarginLayoutParams
                params.topMargin = DimensionUtils.dpToPx(10, requireContext())
            }

            benefits.addView(row)
        }

        val title = view.findViewById<TextView>(R.id.title)
        val titleText = "${getString(R.string.paywall_title_upgrade)} ${getString(R.string.paywall_title_to_premium)}"
        // For a text like "Go Premium", start is 3 and end is 10. With neither "Premium" nor a
        // space, indexOf gives -1, so start becomes 0 and the whole text is highlighted.
        var start = titleText.indexOf("Premium")
        // Without the word, highlight from the character after the space
        if (start < 0) start = titleText.indexOf(' ') + 1
        val end = if (titleText.contains("Premium", false)) start + 7 else titleText.length
        val b = SpannableStringBuilder(titleText)
        // The star is appended after the span range is set, so only the final character gets the
        // colour span below.
        b.append(" ")
        b.append("✦")

        b.setSpan(SparkleSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Yellow-orange for the star
        b.setSpan(ForegroundColorSpan(0xFFF9C93C.toInt()), b.length - 1, b.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        title.setText(b)

        val cta = view.findViewById<PaywallGlowLayout>(R.id.cta_glow)

        val radius = DimensionUtils.dpToPxFloat(requireContext(), 16f)   // overall radius
        val band = DimensionUtils.dpToPxFloat(requireContext(), 10f)

        cta.glowColor = 0xFF0B7EFD.toInt()
        cta.cornerRadius = radius
        cta.glowWidth = band
        cta.glowIntensity = 0.55f

        // Applied after all four properties are set, so the glow is drawn with these values.
        cta.applyGlow()

        val offerLine = view.findViewById<TextView>(R.id.offer_line)
        val ctaButton = view.findViewById<TextView>(R.id.btn_cta)
        val plan2 = PlanRowView(view.findViewById(R.id.btn_plan_2))
        val plan3 = PlanRowView(view.findViewById(R.id.btn_plan_3))

        // The weekly plan's trial days choose the layout, and the yearly per-month price is used
        // only in the non-trial branch.
        val trialDays = state.weekly.trialDays
        val offerText = state.yearly.monthlyPrice
        if (state.hasTrialDays() && trialDays != null) {
            offerLine.setText(
                Html.fromHtml(
                    getResources().getQuantityString(
                        R.plurals.paywall_trial_line, trialDays,
                        trialDays, Html.escapeHtml(state.weekly.price)
                    ), 0
                )
            )
            ctaButton.setText(getString(R.string.paywall_cta_start_trial, trialDays))
            // Listener indexes match plans across both branches: 0 for weekly, 1 for yearly and 2
            // for monthly.
            ctaButton.setOnClickListener(PlanClickListener(this, 0))

            bindMonthlyPlan(plan2)

            val yearly = state.yearly


            val savePercent = yearly.savePercent



            val save = if (savePercent != null){
                 getString(R.string.paywall_best_value_save,  savePercent.toInt()) ?: getString(R.string.paywall_best_value)
            } else{
                getString(R.string.paywall_best_value)
            }

            plan3.bind(
                getString(R.string.paywall_yearly), getString(R.string.paywall_billed_yearly, yearly.price),
                yearly.monthlyPrice ?: yearly.price, if (yearly.monthlyPrice != null) getString(R.string.paywall_per_month) else "",
                save,
                true
            )
            plan3.setOnSelectListener(PlanSelectListener(this, 1))
        } else {
            if (offerText != null) {
                offerLine.setText(
                    Html.fromHtml(
                        getString(
                            R.string.paywall_best_line, Html.escapeHtml(offerText),
                            Html.escapeHtml(state.yearly.price)
                        ), 0
                    )
                )
            } else {
                // Without a per-month yearly price, the offer line is hidden instead of showing an
                // incomplete text.
                offerLine.setVisibility(View.GONE)
            }
            ctaButton.setText(getString(R.string.paywall_cta_get_yearly, state.yearly.price))
            ctaButton.setOnClickListener(PlanClickListener(this, 1))
            bindMonthlyPlan(plan2)
            plan3.bind(
                getString(R.string.paywall_weekly), getString(R.string.paywall_billed_weekly),
                state.weekly.price, getString(R.string.paywall_per_week), null, false
            )
            plan3.setOnSelectListener(PlanSelectListener(this, 0))
        }

        val legal = view.findViewById<View>(R.id.legal)

        // The legal links are drawn in white at alpha 0xD9 (about 85% opacity).
        styleLegalLinks(0xD9FFFFFF.toInt(), legal)


    }

    override fun onContentReady() {
        // Both guards return quietly, so no paywall transition happens without an activity or a
        // current config.
        val activity: FragmentActivity = getActivity() ?: return
        val config = AttributionGuard.current ?: return
        // An overridden config time takes precedence over the stored first visit. A missing stored
        // value reads as 0.
        val firstVisit = if (config.firstVisitOverridden) {
            config.firstVisitMillis
        } else {
            activity.applicationContext.getSharedPreferences("paywall", 0)
                .getLong("first_visit_millis", 0L)
        }
        val trial = config.state.hasTrialDays()
        val hasLimitedOffer = config.state.limited != null
        val freeDays = PaywallConfig.limitedOfferDays
        // A negative day count is treated as 0. For example, 3 days gives a window of 259200000
        // ms.
        val freeWindow = (if (freeDays < 0) 0 else freeDays) * 86400000L
        // No free time left when nothing was recorded and no free days are given, or the window has run out
        val expired = if (firstVisit <= 0L) {
            freeDays <= 0
        } else {
            // With 3 free days and a first visit one day ago, the remaining 2 days are above 0, so
            // the window is not expired. The clamp keeps a future first visit from giving more
            // than the full window.
            MathUtils.clamp(freeWindow + firstVisit - System.currentTimeMillis(), 0L, freeWindow) <= 0L
        }
        // Expiry wins over both trial and limited offer, and a trial is preferred over a limited
        // offer.
        val accessState = if (expired) {
            AccessState.NONE
        } else if (trial) {
            AccessState.TRIAL
        } else if (hasLimitedOffer) {
            AccessState.LIMITED
        } else {
            AccessState.NONE
        }
        when (accessState) {
            // The next paywall is opened before MAIN is closed.
            AccessState.TRIAL -> {
                PaywallLauncher.openPaywall(activity, PaywallType.TRIAL)
                PaywallLauncher.closePaywall(activity, PaywallType.MAIN)
            }

            AccessState.LIMITED -> {
                PaywallLauncher.openPaywall(activity, PaywallType.LIMITED)
                PaywallLauncher.closePaywall(activity, PaywallType.MAIN)
            }

            AccessState.NONE -> {
                PaywallLauncher.closePaywall(activity, PaywallType.MAIN)
                // With no offer to show, the whole paywall flow is finished after MAIN closes.
                PaywallLauncher.finishFlow()
            }
        }
    }

    override fun onLayoutChanged(left: Int, top: Int, right: Int, bottom: Int) {
        val cv = contentView
        val root = cv ?: return

        // The bottom inset gets an extra 6dp. The call does nothing until bindContent has found
        // the content view.
        root.setPadding(left, top, right, DimensionUtils.dpToPx(6, requireContext()) + bottom)
    }

    /**
     * Monthly is always shown as the second plan row in both branches, with select index 2 and no
     * badge.
     */
    fun bindMonthlyPlan(
        planView: PlanRowView
    ) {
        planView.bind(
            getString(R.string.paywall_monthly), getString(R.string.paywall_billed_monthly), state.monthly.price,
            getString(R.string.paywall_per_month), null, false
        )
        planView.setOnSelectListener(PlanSelectListener(this, 2))
    }


    fun openPaywall(u: PaywallTrigger) {
        val act = activity
        // Triggers are ignored unless the fragment is attached to a MainActivity.
        val main = act as? MainActivity ?: return
        PaywallLauncher.handleTrigger(main, type, u)
    }
}

/*
 * Turns Play Billing product details into plain offer entries and pricing phases, then ranks them.
 * OfferParser copies each subscription offer with its phases and marks the phases that recur
 * without end. OfferEntry works out its trial days from the free phases that do end. OfferSelector
 * exposes that count, and SelectorComparator sorts offers by it, largest first. CandidateOffer,
 * PlanBundle and PlanDetails hold the chosen plans and their display prices.
 */
package unnamed

import com.android.billingclient.api.ProductDetails

class PricingPhase(
    val formattedPrice: String,
    val priceMicros: Long,
    val currencyCode: String,
    val billingPeriod: String,
    val cycleCount: Int,
    val isInfinite: Boolean
)

/** One subscription offer (or base plan, offerId null) of a product. */
class OfferEntry(
    val basePlanId: String,
    val offerId: String?,
    val offerTags: List<String>,
    val offerToken: String,
    val phases: List<PricingPhase>
) {
    /**
     * True only for real offers; a base plan, whose offerId is null, counts as not available.
     */
    fun isAvailable(): Boolean = offerId != null

    /** The recurring (regular) price phase. */
    fun firstPhase(): PricingPhase? = phases.firstOrNull { it.isInfinite }

    /** Free trial days of the offer's free phases. */
    fun offerCount(): Int = phases.filter { it.priceMicros == 0L && !it.isInfinite }
        .sumOf { PriceFormatter.periodDays(it.billingPeriod) * it.cycleCount }
}

object OfferParser {
    /**
     * A product without subscription offers gives an empty list; the result is always a new
     * ArrayList that the caller may change.
     */
    @JvmStatic
    fun parse(details: ProductDetails): MutableList<OfferEntry> =
        (details.subscriptionOfferDetails ?: emptyList()).mapTo(ArrayList()) { o ->
            OfferEntry(o.basePlanId, o.offerId, o.offerTags, o.offerToken, o.pricingPhases.pricingPhaseList.map {
                // isInfinite marks the regular recurring phase; phases that end after their cycles
                // are the ones offerCount can count as free.
                PricingPhase(
                    it.formattedPrice, it.priceAmountMicros, it.priceCurrencyCode, it.billingPeriod,
                    it.billingCycleCount, it.recurrenceMode == ProductDetails.RecurrenceMode.INFINITE_RECURRING
                )
            })
        }
}

/** Kind 14: an offer's trial days. */
class OfferSelector(val kind: Int) : (OfferEntry) -> Int {
    override fun invoke(e: OfferEntry): Int = e.offerCount()
}

/** Kind 4: largest selected value first. */
class SelectorComparator(val selector: OfferSelector, val kind: Int) : Comparator<OfferEntry> {
    /**
     * The arguments are swapped so larger values sort first: offers with 7 and 3 trial days
     * compare 3 to 7, which gives a negative result, so the 7-day offer comes first.
     */
    override fun compare(a: OfferEntry, b: OfferEntry): Int = selector(b).compareTo(selector(a))
}

class CandidateOffer(
    val offerId: String,
    val basePlanId: String,
    val priceMicros: Long,
    val formattedPrice: String,
    val cycles: Int,
    val days: Int,
    val currency: String
)

class PlanBundle(
    val weekly: PlanCore,
    val monthly: PlanCore,
    val yearly: PlanCore,
    val perWeekPrice: String?,
    val perMonthPrice: String?,
    val savingsPercent: Int?,
    val savingsVsMonthlyPercent: Int?,
    val zeroPrice: String,
    val limitedOffer: LimitedOffer?
)

data class PlanDetails(
    val productDetails: ProductDetails,
    val offerToken: String,
    val formattedPrice: String,
    val priceMicros: Long,
    val currencyCode: String,
    val trialDays: Int?,
)

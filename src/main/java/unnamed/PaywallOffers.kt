/*
 * Carries weekly, monthly and yearly plans with optional derived prices, savings percentages and a
 * limited offer.
 */
package unnamed

data class PaywallOffers(
    val weekly: PlanDetails,
    val monthly: PlanDetails,
    val yearly: PlanDetails,
    val perWeekPrice: String?,
    val perMonthPrice: String?,
    val savingsPercent: Int?,
    val savingsVsMonthlyPercent: Int?,
    val zeroPrice: String,
    val limitedOffer: LimitedOffer?
)

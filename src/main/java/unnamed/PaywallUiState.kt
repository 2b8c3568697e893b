/*
 * Holds the paywall's offers and reports a trial only when weekly trialDays is positive.
 */
package unnamed

data class PaywallUiState(
    val weekly: WeeklyOffer,
    val monthly: MonthlyOffer,
    val yearly: YearlyOffer,
    val zeroPrice: String,
    val limited: LimitedOffer?,
) {
    fun hasTrialDays(): Boolean {
        val days = weekly.trialDays
        return days != null && days > 0
    }

}

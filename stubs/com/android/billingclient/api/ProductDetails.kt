// Stand-in for Google Play Billing's ProductDetails with its subscription offers and pricing phases.
package com.android.billingclient.api

class ProductDetails(
    val productId: String,
    val productType: String,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?
) {
    class SubscriptionOfferDetails(
        val basePlanId: String,
        val offerId: String?,
        val offerTags: List<String>,
        val offerToken: String,
        pricingPhaseList: List<PricingPhase>
    ) {
        val pricingPhases = PricingPhases(pricingPhaseList)
    }

    class PricingPhases(val pricingPhaseList: List<PricingPhase>)

    class PricingPhase(
        val formattedPrice: String,
        val priceAmountMicros: Long,
        val priceCurrencyCode: String,
        val billingPeriod: String,
        val billingCycleCount: Int,
        val recurrenceMode: Int
    )

    /**
     * Only INFINITE_RECURRING is defined here; the library also has finite and non-recurring
     * modes.
     */
    object RecurrenceMode {
        const val INFINITE_RECURRING = 1
    }
}

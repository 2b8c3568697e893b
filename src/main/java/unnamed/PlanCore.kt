/*
 * Holds the price fields of one billing offer without its product. withProductDetails pairs them
 * with a ProductDetails to build a PlanDetails, copying each field unchanged, including a null
 * trialDays.
 */
package unnamed

import com.android.billingclient.api.ProductDetails

data class PlanCore(
    val offerToken: String,
    val formattedPrice: String,
    val priceMicros: Long,
    val currencyCode: String,
    val trialDays: Int?,
) {
    fun withProductDetails(productDetails: ProductDetails): PlanDetails {
        return PlanDetails(
            productDetails = productDetails,
            offerToken = offerToken,
            formattedPrice = formattedPrice,
            priceMicros = priceMicros,
            currencyCode = currencyCode,
            trialDays = trialDays,
        )
    }
}

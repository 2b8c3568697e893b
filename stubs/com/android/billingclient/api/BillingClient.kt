// Stand-in for Google Play Billing's BillingClient: no store, a fixed catalogue, answers unpaid.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(context: Context, private val listener: PurchasesUpdatedListener?) {
    object ConnectionState {
        const val DISCONNECTED = 0
        const val CONNECTED = 2
        const val CLOSED = 3
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object ProductType {
        const val SUBS = "subs"
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(l: PurchasesUpdatedListener): Builder = apply { listener = l }
        /**
         * Builds with no checks, while the library's builder refuses to build without a purchases
         * listener or with pending purchases not enabled.
         */
        fun build(): BillingClient = BillingClient(context, listener)
    }

    var connectionState: Int = ConnectionState.DISCONNECTED
        private set
    private val main = Handler(Looper.getMainLooper())
    /** Purchases stay with the app (its Application), as a store account would keep them. */
    private val ownedPurchases = owned.getOrPut(context.applicationContext) { mutableListOf() }

    val isReady: Boolean get() = connectionState == ConnectionState.CONNECTED

    /**
     * Connects at once and always reports OK, whereas the library binds to the Play Store service
     * asynchronously and may report failure.
     */
    fun startConnection(l: BillingClientStateListener) {
        connectionState = ConnectionState.CONNECTED
        main.post { l.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun endConnection() {
        connectionState = ConnectionState.CLOSED
    }

    private fun result(): BillingResult =
        BillingResult(if (isReady) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED)

    /**
     * Takes bare product ids, where the library takes QueryProductDetailsParams.
     */
    fun queryProductDetailsAsync(productIds: List<String>, l: ProductDetailsResponseListener) {
        val found = if (isReady) catalogue.filter { it.productId in productIds } else emptyList()
        main.post { l.onProductDetailsResponse(result(), found) }
    }

    fun queryPurchasesAsync(productType: String, l: PurchasesResponseListener) {
        val list = if (isReady) ownedPurchases.filter { it.productType == productType } else emptyList()
        main.post { l.onQueryPurchasesResponse(result(), list) }
    }

    /** The user never pays here: the flow ends as cancelled. */
    fun launchBillingFlow(activity: Activity, productDetails: ProductDetails, offerToken: String?): BillingResult {
        if (!isReady) return result()
        main.post { listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }
        return BillingResult(BillingResponseCode.OK)
    }

    /**
     * Marks the purchase acknowledged even while disconnected, where the library returns
     * SERVICE_DISCONNECTED and acknowledges nothing.
     */
    fun acknowledgePurchase(purchaseToken: String, l: AcknowledgePurchaseResponseListener) {
        ownedPurchases.find { it.purchaseToken == purchaseToken }?.isAcknowledged = true
        main.post { l.onAcknowledgePurchaseResponse(result()) }
    }

    /** Only a test calls this: it completes a purchase of productId and reports it to the listener. */
    fun completePurchaseForTest(productId: String): Purchase {
        val type = catalogue.first { it.productId == productId }.productType
        val purchase = Purchase(type, "token-$productId-${ownedPurchases.size}", Purchase.PurchaseState.PURCHASED)
        ownedPurchases.add(purchase)
        listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
        return purchase
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder(context)

        private val owned = java.util.WeakHashMap<Context, MutableList<Purchase>>()

        private fun subs(id: String, basePlan: String, period: String, micros: Long, intro: ProductDetails.PricingPhase?, tag: String = "free-trial", token: String = "trial") =
            ProductDetails(
                id, ProductType.SUBS, listOfNotNull(
                    intro?.let { ProductDetails.SubscriptionOfferDetails(basePlan, tag, listOf(tag), "$id:$token", listOf(it, price(micros, period, 0))) },
                    ProductDetails.SubscriptionOfferDetails(basePlan, null, emptyList(), "$id:base", listOf(price(micros, period, 0)))
                )
            )

        private fun price(micros: Long, period: String, cycles: Int) = ProductDetails.PricingPhase(
            String.format(java.util.Locale.US, "$%.2f", micros / 1_000_000.0), micros, "USD", period, cycles,
            if (cycles == 0) 1 else 2
        )

        /**
         * The app's products (ids and the limited offer's tag as PaywallConfig names them), priced in USD
         * micros: a 3-day free trial on weekly, 3 months at $2.49 on monthly. A test may change it.
         */
        val catalogue: MutableList<ProductDetails> = mutableListOf(
            subs("subs.remove_ads_weekly", "weekly", "P1W", 1_990_000L, price(0L, "P3D", 1)),
            subs("subs.remove_ads_monthly", "monthly", "P1M", 4_990_000L, price(2_490_000L, "P1M", 3), "limited-offer", "limited"),
            subs("subs.remove_ads_yearly", "yearly", "P1Y", 29_990_000L, null)
        )
    }
}

/*
 * Wraps the Play Billing client: it connects, queries subscription purchases and product details,
 * launches purchase flows and turns purchases into LiveData for the premium state and the owned
 * list. reconnect must connect successfully before the queries return anything; setProductIds and
 * onResumed re-query only while the client is ready. Both the purchase query and store updates end
 * in handlePurchases, which sets purchaseState and acknowledges new purchases. messageHolder tells
 * observers whether a purchase flow is open.
 */
package unnamed

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.video.downloader.activity.MainActivity
import java.util.concurrent.ConcurrentHashMap

/** Play Billing for the app: product details, purchases and the premium (ads removed) state. */
class PurchaseManager(context: Context) : ConfigDefaultsSource, PurchasesUpdatedListener {
    /**
     * The manager registers itself as the listener, so the result of every billing flow reaches
     * onPurchasesUpdated.
     */
    val billingClient: BillingClient = BillingClient.newBuilder(context).setListener(this).build()
    private var productIds: List<String> = emptyList()
    /**
     * Keyed by product id. The details query callback fills it, and getProductDetails and
     * findProductDetails read it.
     */
    private val details = ConcurrentHashMap<String, ProductDetails>()

    /** The owned purchases, as last read or bought. */
    val purchases = MutableLiveData<List<Purchase>>()
    /**
     * A read-only view of purchases for observers.
     */
    val purchasesHolder: LiveData<List<Purchase>> get() = purchases

    /** True while premium is owned. */
    val purchaseState = MutableLiveData(false)

    /** True while a purchase flow is open. */
    val messageHolder = MutableLiveData(false)

    /**
     * Any value other than a stored true counts as not premium, including the moment before a
     * query has answered.
     */
    fun isPremium(): Boolean = purchaseState.value == true

    fun isAdsRemoved(): Boolean = isPremium()

    fun isEnabled(): Boolean = isPremium()

    override fun defaults(): Map<String, Any> = emptyMap()

    fun setProductIds(ids: List<String>) {
        productIds = ids
        // While the client is not ready, the ids are kept, and the details query in reconnect's
        // success callback uses them.
        if (billingClient.isReady) queryProductDetails()
    }

    fun queryProductDetails() {
        // Only an OK result stores details. Entries for ids no longer requested stay in the map.
        billingClient.queryProductDetailsAsync(productIds) { result, list ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) list.forEach { details[it.productId] = it }
        }
    }

    fun queryPurchases() {
        // A full query replaces the purchase list and recomputes premium from this list alone.
        billingClient.queryPurchasesAsync(BillingClient.ProductType.SUBS) { result, list ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) handlePurchases(list, true)
        }
    }

    fun getProductDetails(productId: String): ProductDetails? = details[productId]

    /** Details of the first configured product that the store knows. */
    fun findProductDetails(): ProductDetails? = productIds.firstNotNullOfOrNull { details[it] }

    fun isBillingSupported(): Boolean = billingClient.isReady

    fun reconnect() {
        // A successful connection re-reads both purchases and details. A failed connection leaves
        // all state as it was.
        billingClient.startConnection(BillingClientStateListener { result ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                queryPurchases()
                queryProductDetails()
            }
        })
    }

    fun onResumed(activity: Activity) {
        if (billingClient.isReady) queryPurchases()
    }

    /** Buys the first configured product with details, at its first offer. */
    fun launchPurchase(activity: Activity) {
        val product = findProductDetails() ?: return
        // A product with no subscription offers gets a null offer token.
        launchPurchase(activity, product, product.subscriptionOfferDetails?.firstOrNull()?.offerToken)
    }

    fun launchPurchase(activity: Activity, plan: PlanDetails) = launchPurchase(activity, plan.productDetails, plan.offerToken)

    private fun launchPurchase(activity: Activity, product: ProductDetails, offerToken: String?) {
        // The flag is set before launching so observers see the open flow. It is cleared here if
        // the launch fails; otherwise onPurchasesUpdated clears it.
        messageHolder.value = true
        val result = billingClient.launchBillingFlow(activity, product, offerToken)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) messageHolder.value = false
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        // Every result, including a cancel or an error, closes the flow.
        messageHolder.value = false
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases, false)
        }
    }

    /** No verification server is configured: the store's own purchase state is what is checked. */
    private fun handlePurchases(list: List<Purchase>, complete: Boolean) {
        // An update builds on the current state, so a user who is already premium stays premium. A
        // full query starts from false, so an empty result list sets premium to false.
        var premium = !complete && isPremium()
        for (purchase in list) {
            // A purchase that reports PURCHASED marks premium and is acknowledged if it has not
            // been acknowledged yet.
            PurchaseVerificationCallback(true, VerifyCallback { state ->
                if (state == Purchase.PurchaseState.PURCHASED) {
                    premium = true
                    if (!purchase.isAcknowledged) acknowledgePurchase(purchase, null)
                }
            }, this, purchase).invoke(0, "")
        }
        purchaseState.value = premium
        // A full query replaces the list. An update appends to it, e.g. an existing [a] plus a new
        // [b] gives [a, b].
        this.purchases.value = if (complete) list else (this.purchases.value ?: emptyList()) + list
    }

    fun acknowledgePurchase(purchase: Purchase, listener: AcknowledgePurchaseResponseListener?) {
        // When the listener is null, the acknowledgement response is dropped.
        billingClient.acknowledgePurchase(purchase.purchaseToken) { listener?.onAcknowledgePurchaseResponse(it) }
    }

    companion object {
        /** True for a missing, 0, "0" or false value. */
        @JvmStatic
        fun isFalsy(value: Any?): Boolean =
            value == null || value == false || value.toString() == "0" || value.toString() == "false"

        /** Buys the monthly plan's limited offer (the only plan asked for) of the open paywall, else starts the purchase flow. */
        @JvmStatic
        fun startPurchase(activity: MainActivity, source: String?, plan: SubscriptionPlan) {
            // Takes the monthly plan of the current offers and switches its offer token to the
            // offer tagged PaywallConfig.limitedOfferTag when there is one. Otherwise the plan is
            // kept as it is.
            val monthly = AttributionGuard.current?.offers?.monthly?.let { m ->
                m.productDetails.subscriptionOfferDetails?.firstOrNull { PaywallConfig.limitedOfferTag in it.offerTags }
                    ?.let { m.copy(offerToken = it.offerToken) } ?: m
            }
            val manager = activity.billingManager
            // Without offers or without a billing manager, the activity's own purchase flow runs
            // with no pending item.
            if (monthly != null && manager != null) manager.launchPurchase(activity, monthly) else activity.startPurchase(null, source)
        }
    }
}

/** Receives a verified purchase state (Purchase.PurchaseState values, 0 when not owned). */
fun interface VerifyCallback {
    fun invoke(state: Int)
}

enum class SubscriptionPlan {
    MONTHLY_LIMITED
}

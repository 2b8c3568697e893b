/*
 * Turns a verification response into a result of 0 or 1 for the listener. It also acknowledges the
 * purchase when the response marks it unacknowledged. A non-200 status, a body that will not
 * parse, or an exception while reading it falls back to the purchase's own purchaseState.
 */
package unnamed

import com.android.billingclient.api.Purchase
import org.json.JSONObject

internal class PurchaseVerificationCallback(
    private val isSubscription: Boolean,
    private val listener: VerifyCallback,
    private val billingHelper: PurchaseManager,
    private val purchase: Purchase
) : (Int, String) -> Unit {
    override operator fun invoke(statusCode: Int, body: String) {
        DebugLog.log("verifyPurchase " + statusCode + " " + body)
        val callback = listener
        if (statusCode == 200) {
            val obj: JSONObject = try {
                JSONObject(body)
            } catch (e: Exception) {
                callback.invoke(purchase.purchaseState)
                return
            }
            try {
                var state: Any?
                if (isSubscription) {
                    state = obj.opt("paymentState")
                    if (state == null) {
                        callback.invoke(0)
                        return
                    }
                    // Subscriptions count as paid only for paymentState 1 or 2. The values are
                    // compared as strings, so both numeric and text JSON values match.
                    if (state.toString() != "1" && state.toString() != "2") {
                        callback.invoke(0)
                        return
                    }
                    // Acknowledgement is requested with a null callback, and 1 is reported without
                    // waiting for it to finish.
                    if (PurchaseManager.isFalsy(obj.opt("acknowledgementState"))) {
                        billingHelper.acknowledgePurchase(purchase, null)
                    }
                    callback.invoke(1)
                } else {
                    state = obj.opt("purchaseState")
                    if (state == null) {
                        callback.invoke(0)
                        return
                    }
                    // A one-time purchase is valid only when the response's purchaseState is 0.
                    // Any other value yields 0.
                    if (state.toString() == "0") {
                        if (PurchaseManager.isFalsy(obj.opt("acknowledgementState"))) {
                            billingHelper.acknowledgePurchase(purchase, null)
                        }
                        callback.invoke(1)
                    } else {
                        callback.invoke(0)
                    }
                }
            } catch (e: Exception) {
                callback.invoke(purchase.purchaseState)
            }
        } else {
            callback.invoke(purchase.purchaseState)
        }
    }
}

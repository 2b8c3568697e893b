/*
 * Billing setup listener; any response other than OK ends here, with nothing queried.
 */
package unnamed

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.google.android.gms.tasks.Task

/** Kind 12: once billing is connected, reads purchases, and product details after the config fetch. */
class ConnectionStarter(val kind: Int, val manager: PurchaseManager, val configTask: Task<*>) : BillingClientStateListener {
    override fun onBillingSetupFinished(result: BillingResult) {
        if (result.responseCode != BillingClient.BillingResponseCode.OK) return
        manager.queryPurchases()
        // Product details wait until the config task finishes, whether it succeeds or fails; if
        // the task is already complete, the listener runs right away.
        configTask.addOnCompleteListener { manager.queryProductDetails() }
    }

    /**
     * Empty, so a lost billing connection triggers nothing from this listener.
     */
    override fun onBillingServiceDisconnected() {
    }
}

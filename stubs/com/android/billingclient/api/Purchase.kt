// Stand-in for Google Play Billing's Purchase.
package com.android.billingclient.api

class Purchase(
    val productType: String,
    val purchaseToken: String,
    val purchaseState: Int
) {
    /**
     * Settable within the package here; the library's flag is read-only.
     */
    var isAcknowledged: Boolean = false
        internal set

    object PurchaseState {
        const val PURCHASED = 1
    }
}

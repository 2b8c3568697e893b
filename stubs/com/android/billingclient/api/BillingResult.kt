// Stand-in for Google Play Billing's BillingResult.
package com.android.billingclient.api

/**
 * Only a response code; the library's result also carries a debug message.
 */
class BillingResult(val responseCode: Int)

// Test-only switch of the billing stand-in (stubs/app/.../BillingClient.kt): makes the next
// purchase flow paid, and resets it to unpaid. It lies among the tests, so the app can't call it.
package com.android.billingclient.api

object BillingTestHook {
    /** The next purchase flow succeeds with a purchase of [productIds], which queries then return. */
    @JvmStatic
    fun paid(purchaseToken: String, vararg productIds: String) {
        val purchase = Purchase(productIds.toList(), purchaseToken)
        owned.add(purchase)
        nextPurchase = purchase
    }

    /** Back to unpaid: nothing owned, nothing acknowledged. */
    @JvmStatic
    fun reset() {
        owned.clear()
        nextPurchase = null
        acknowledgedTokens.clear()
    }
}

/*
 * Purchase receipt fields; packageName and subscription take defaults when omitted.
 */
package com.pelmerel.roilab.assets

data class ReceiptData(
    val productId: String,
    val purchaseToken: String,
    val packageName: String = "com.pelmerel.robocarpoli",
    val subscription: Boolean = false
)

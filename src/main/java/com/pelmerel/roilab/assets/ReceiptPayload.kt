/*
 * Pairs the receipt data with its signature string.
 */
package com.pelmerel.roilab.assets

data class ReceiptPayload (
    val data: ReceiptData,
    val signature: String
)

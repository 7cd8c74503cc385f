// Stand-in for Play Billing (com.android.billingclient.api), written for this project: the Play
// Store billing service can't run here. These are the product and purchase types the app reads,
// with only the members it uses; BillingClient.kt fills them from its own catalogue.
package com.android.billingclient.api

class ProductDetails(val productId: String, val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String, val offerToken: String)
}

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>)

class Purchase(val products: List<String>, val purchaseToken: String) {
    val purchaseState = PurchaseState.PURCHASED

    val isAcknowledged: Boolean
        get() = purchaseToken in acknowledgedTokens

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

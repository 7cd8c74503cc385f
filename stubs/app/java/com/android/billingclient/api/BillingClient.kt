// Stand-in for Play Billing (com.android.billingclient.api), written for this project: the Play
// Store billing service can't run here, so this client answers unpaid from its own catalogue.
// Setup succeeds, no purchase is owned, a purchase flow ends USER_CANCELED, acknowledging answers
// OK. Only test code may switch it to paid, through BillingTestHook, which lies in
// src/test/java/com/android/billingclient/api/BillingTestHook.kt.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

// Product id → formatted price of the products the stand-in sells; edit to match the shop.
private val catalogue = mapOf(
    "season1_pass" to "$1.99",
    "season2_pass" to "$1.99",
    "season3_pass" to "$1.99",
    "all_pass" to "$4.99"
)

// The state the answers read. Internal, so that only this module's tests (BillingTestHook) can set
// what is owned and make the next purchase flow paid.
internal val owned = mutableListOf<Purchase>()
internal var nextPurchase: Purchase? = null
internal val acknowledgedTokens = mutableSetOf<String>()

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() {
        isReady = false
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val details = params.productIds.mapNotNull { id ->
            catalogue[id]?.let { ProductDetails(id, ProductDetails.OneTimePurchaseOfferDetails(it, "offer-$id")) }
        }
        listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), QueryProductDetailsResult(details))
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), owned.toList())
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        acknowledgedTokens.add(params.purchaseToken)
        listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK))
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val purchase = nextPurchase
        nextPurchase = null
        if (purchase == null) {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        } else {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
        }
        return BillingResult(BillingResponseCode.OK)
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun enablePendingPurchases(params: PendingPurchasesParams) = this

        fun enableAutoServiceReconnection() = this

        fun build() = BillingClient(listener!!)
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

class BillingResult(val responseCode: Int)

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)

    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(result: BillingResult, productDetailsResult: QueryProductDetailsResult)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

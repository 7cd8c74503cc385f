/*
 * Wraps Play Billing so the app can connect, load store details for the Shop's products, restore
 * owned purchases and record new ones. Every purchase is checked product by product through
 * PoliApp.networkService before it is added to Purchased, saved and acknowledged. A restore runs
 * from loadPurchased, through initBilling and onSetupFinishedResult when the client is not ready,
 * then queryOwned, PurchaseQueryCallback and handleOwnedResult, and ends in finish. The fields
 * loading, generation, completion and timeout hold the state of that restore, and the generation
 * counter lets late callbacks from a finished or timed-out restore be dropped. Billing and network
 * callbacks are posted to the main handler before they touch this state.
 */
package com.pelmerel.robocarpoli

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.pelmerel.robocarpoli.closure.ClosureDialog
import com.pelmerel.robocarpoli.closure.ClosureRepository
import com.pelmerel.roilab.assets.Purchased
import com.pelmerel.roilab.assets.Shop

/**
 * Handles purchases and purchase restoration via Play Billing.
 */
class BillingManager : PurchasesUpdatedListener {
    /**
     * Built once by initBilling and reused after that; until then it is null, and the methods that
     * need it return early or skip the call.
     */
    private var billingClient: BillingClient? = null

    /**
     * True from the start of a restore in loadPurchased until finish; a second restore gets BUSY
     * in the meantime, and finish does nothing while it is false.
     */
    var loading = false
    /**
     * Set while startConnection is pending, so repeated initBilling calls do not start another
     * connection; cleared by the setup result or by a disconnect.
     */
    var connecting = false
    /**
     * Billing and network callbacks are posted here so that the shared fields are read and written
     * on the main looper.
     */
    val main = Handler(Looper.getMainLooper())

    /**
     * Results of restore attempts.
     */
    enum class RestoreResult {
        VERIFIED, EMPTY, FAILED, BUSY, CLOSED
    }

    /**
     * Callback of the restore in progress; finish clears it before invoking it, so it fires at
     * most once.
     */
    private var completion: ((RestoreResult) -> Unit)? = null
    /**
     * Posted with a 45 000 ms delay by loadPurchased and removed by finish, so a restore that has
     * not ended by then reports FAILED.
     */
    private val timeout = Runnable { this.finish(RestoreResult.FAILED) }
    /**
     * Incremented when a restore starts and again when it ends; for example, a query sent at 3
     * whose answer arrives after the timeout moved it to 4 is ignored.
     */
    private var generation = 0
    // Tokens of purchases currently being acknowledged, so each is only acknowledged once.
    private val validating = mutableSetOf<String>()

    /**
     * Acknowledges a purchase that is not acknowledged yet.
     */
    private fun acknowledge(p: Purchase) {
        if (p.isAcknowledged) return
        // add returns false when the token is already in the set, so a second call for the same
        // purchase sends nothing.
        if (!validating.add(p.purchaseToken)) return
        val client = this.billingClient ?: return
        val ack = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.purchaseToken).build()
        // The removal is posted to main so the set changes only there, and it runs whatever the
        // acknowledge result is.
        client.acknowledgePurchase(ack) { main.post { validating.remove(p.purchaseToken) } }
    }

    private fun finish(result: RestoreResult) {
        // A late timeout, or a last validation after a restore has already ended, does nothing
        // here.
        if (!loading) return
        main.removeCallbacks(timeout)
        loading = false
        generation += 1
        // Clearing completion before calling it means a callback that starts a new restore keeps
        // the completion it installs.
        val cb = completion
        completion = null
        cb?.invoke(result)
    }

    /**
     * Asks for details of all Shop SKUs as in-app products; on OK every productData is first
     * cleared, so a product the store no longer returns stays null and purchase refuses it.
     */
    private fun loadProducts() {
        val skuList = Shop.instance.skuList
        if (skuList.isEmpty()) return
        val tmpList = mutableListOf<QueryProductDetailsParams.Product>()
        for (item in skuList) {
            tmpList.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(item)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )
        }
        val flowParams = QueryProductDetailsParams.newBuilder().setProductList(tmpList)
        val client = this.billingClient
        client?.queryProductDetailsAsync(flowParams.build()) { result, productDetailsResult ->
            main.post {
                // On any other response code the details from the last successful load are kept.
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    for (product in Shop.instance.products) {
                        product.productData = null
                    }
                    for (productDetails in productDetailsResult.productDetailsList) {
                        Shop.instance.get(productDetails.productId)?.productData = productDetails
                    }
                    Purchased.notifyUpdated()
                }
            }
        }
    }

    /**
     * Calls back with false at once if the purchase lists no products or any product is unknown to
     * Shop; otherwise it verifies each product with the token and calls back once with the AND of
     * all answers, e.g. two products answering true then false give 2→1→0 and false.
     */
    private fun validate(purchase: Purchase, callback: (Boolean) -> Unit) {
        if (purchase.products.isEmpty()) {
            callback(false)
            return
        }
        for (product in purchase.products) {
            if (Shop.instance.get(product) == null) {
                callback(false)
                return
            }
        }
        // Both counters change only inside main.post, so answers arriving on other threads cannot
        // race on them.
        var productsLeft = purchase.products.count()
        var initialResult = true
        for (product in purchase.products) {
            PoliApp.networkService.verifyProduct(product, purchase.purchaseToken) { valid ->
                main.post {
                    initialResult = initialResult && valid
                    productsLeft -= 1
                    if (productsLeft == 0) {
                        callback(initialResult)
                    }
                }
            }
        }
    }

    /**
     * Closes the billing client connection.
     */
    fun finishBilling() {
        // The client object is kept, so a later initBilling reuses it and calls startConnection
        // again.
        this.billingClient?.endConnection()
    }

    /**
     * On OK, product details are refreshed and a pending restore continues with the current
     * generation; with none pending, a restore without a callback starts. On failure only a
     * pending restore is ended.
     */
    private fun onSetupFinishedResult(result: BillingResult) {
        connecting = false
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            loadProducts()
            if (loading) {
                queryOwned(generation)
            } else {
                loadPurchased(null)
            }
        } else if (loading) {
            finish(RestoreResult.FAILED)
        }
    }

    /**
     * Opens a connection to the billing client, which is needed for any
     * purchases or restores later.
     */
    fun initBilling() {
        // The client reports new purchases to onPurchasesUpdated, allows pending one-time
        // purchases and reconnects automatically.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(PoliApp.instance).setListener(this)
                .enablePendingPurchases(
                    PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
                )
                .enableAutoServiceReconnection()
                .build()
        }
        // When already connected only the product details are refreshed; no restore starts from
        // here.
        if (billingClient!!.isReady) {
            this.loadProducts()
            return
        }
        if (connecting) return
        connecting = true
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // Posted because onSetupFinishedResult reads and writes loading and generation.
                main.post { onSetupFinishedResult(result) }
            }

            override fun onBillingServiceDisconnected() {
                connecting = false
            }
        })
    }

    /**
     * Fetches the current purchases and verifies them, reporting the
     * outcome to [completion].
     */
    fun loadPurchased(completion: ((RestoreResult) -> Unit)? = null) {
        // CLOSED and BUSY are reported at once to the caller's callback, and the restore already
        // running keeps its own state.
        if (ClosureRepository.getServiceEnded()) {
            completion?.invoke(RestoreResult.CLOSED)
            return
        }
        if (this.loading) {
            completion?.invoke(RestoreResult.BUSY)
            return
        }
        loading = true
        generation += 1
        this.completion = completion
        main.postDelayed(timeout, 45_000)
        val client = this.billingClient
        // When the client is not ready, initBilling connects and onSetupFinishedResult continues
        // the restore because loading is now true; if a connection is already pending, its result
        // continues it instead.
        if (client != null && client.isReady) {
            queryOwned(generation)
        } else {
            initBilling()
        }
    }

    /**
     * Carries the generation of the restore that sent the query, so handleOwnedResult can drop the
     * answer if that restore has ended.
     */
    private class PurchaseQueryCallback(
        private val manager: BillingManager,
        private val generation: Int
    ) : PurchasesResponseListener {
        override fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>) {
            manager.main.post { manager.handleOwnedResult(generation, result, purchases) }
        }
    }

    private fun queryOwned(generation: Int) {
        // With no client no query is sent, and the restore ends only through the timeout.
        val client = this.billingClient ?: return
        client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build(),
            PurchaseQueryCallback(this, generation)
        )
    }

    fun handleOwnedResult(
        generation: Int, result: BillingResult, purchases: List<Purchase>
    ) {
        if (!loading || this.generation != generation) return
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            finish(RestoreResult.FAILED)
            return
        }
        // Only a pending purchase is left out of the unlocked list; everything
        // else (including unacknowledged ones) still gets verified below.
        val activeList = purchases.filter { it.purchaseState != Purchase.PurchaseState.PENDING }
        if (activeList.isEmpty()) {
            finish(RestoreResult.EMPTY)
            return
        }
        var remaining = activeList.size
        var allOk = true
        for (purchase in activeList) {
            // Each validation checks loading and generation again, so purchases verified after the
            // restore ended are not recorded. With three purchases and one invalid, the two valid
            // ones are still added and the result is FAILED.
            validate(purchase) { valid ->
                if (!loading || this.generation != generation) return@validate
                if (valid) {
                    for (product in purchase.products) {
                        Purchased.add(product, purchase.purchaseToken)
                    }
                    Purchased.save()
                    Purchased.notifyUpdated()
                    acknowledge(purchase)
                } else {
                    allOk = false
                }
                remaining -= 1
                if (remaining == 0) {
                    finish(if (allOk) RestoreResult.VERIFIED else RestoreResult.FAILED)
                }
            }
        }
    }

    /**
     * New purchases are verified and recorded as in a restore, but without loading, generation or
     * a completion; any response other than OK is ignored, and a null list counts as empty.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            val purchased = purchases.orEmpty().filter {
                it.purchaseState != Purchase.PurchaseState.PENDING
            }
            for (purchase in purchased) {
                validate(purchase) { valid ->
                    if (valid) {
                        for (product in purchase.products) {
                            Purchased.add(product, purchase.purchaseToken)
                        }
                        Purchased.save()
                        Purchased.notifyUpdated()
                        acknowledge(purchase)
                    }
                }
            }
        }
    }

    /**
     * Starts the purchase process for an item and adds it on success.
     */
    fun purchase(activity: Activity, productKey: String) {
        // When sales have ended the closure dialog is shown only for an AppCompatActivity; any
        // other activity gets no feedback.
        if (ClosureRepository.getSalesEnded()) {
            (activity as? AppCompatActivity)?.let { ClosureDialog.show(it) }
            return
        }
        // Returns without feedback if the product is unknown, not available, has no loaded details
        // or has no one-time offer.
        val product = (Shop.instance.get(productKey)?.takeIf { it.available })
            ?: return
        val productData = product.productData ?: return
        val offer = productData.oneTimePurchaseOfferDetails
            ?: return
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productData)
                .setOfferToken(offer.offerToken)
                .build()
        )
        val billingFlowParams =
            BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()
        // The launch result is not read; the outcome of the purchase arrives through
        // onPurchasesUpdated.
        billingClient?.launchBillingFlow(activity, billingFlowParams)
    }

    companion object {
        /**
         * Set in init, so it holds the most recently built manager; reading it before any manager
         * exists throws.
         */
        lateinit var instance: BillingManager
            private set

        // The verify callback of onPurchasesUpdated; returns Unit for its Function1 caller.
        @JvmStatic
        fun onPurchaseVerified(purchase: Purchase, manager: BillingManager, valid: Boolean): Any {
            if (valid) {
                for (product in purchase.products) {
                    Purchased.add(product, purchase.purchaseToken)
                }
                Purchased.save()
                Purchased.notifyUpdated()
                manager.acknowledge(purchase)
            }
            return Unit
        }
    }

    init {
        instance = this
    }
}

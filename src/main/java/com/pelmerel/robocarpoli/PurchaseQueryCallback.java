/*
 * Takes the result of an owned-purchase query and posts a call to handleOwnedResult through the
 * object that manager.getMain() returns. The response code captured at construction goes with it.
 * The handling therefore runs when that post is processed, not inside handleResult.
 */
package com.pelmerel.robocarpoli;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public final class PurchaseQueryCallback {
    public final BillingManager manager;
    public final int responseCode;

    public PurchaseQueryCallback(final BillingManager manager, final int responseCode) {
        this.manager = manager;
        this.responseCode = responseCode;
    }

    public final void handleResult(final BillingResult queryResult, final List purchaseList) {
        this.manager.getMain().post(() -> this.manager.handleOwnedResult(this.responseCode, queryResult, purchaseList));
    }
}

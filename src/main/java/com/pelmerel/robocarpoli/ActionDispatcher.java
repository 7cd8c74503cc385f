/*
 * Adapts three different callbacks to one Kotlin one-argument function. The int given to the
 * constructor picks the branch, and invoke casts the stored target, the stored argument and the
 * incoming value to the types that branch needs before it forwards them to a static handler. Any
 * kind other than 0 or 1 takes the download-resume branch.
 */
package com.pelmerel.robocarpoli;

import android.content.DialogInterface;

import androidx.preference.Preference;

import com.android.billingclient.api.Purchase;

public final class ActionDispatcher implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final Object target;
    public final Object argument;

    /**
     * Arguments arrive as target, kind, argument, so the kind sits between the two objects.
     */
    public ActionDispatcher(Object o, int i, Object o2) {
        this.kind = i;
        this.target = o;
        this.argument = o2;
    }

    @Override
    public final Object invoke(Object p0) {
        switch (this.kind) {
            case 0:
                // For kind 0 the incoming value is unboxed to boolean, so it must be a non-null
                // Boolean.
                return BillingManager.onPurchaseVerified((Purchase) this.target,
                        (BillingManager) this.argument, (boolean) p0);
            case 1:
                return SettingsActivity.SettingsFragment.onRestoreResult(
                        (SettingsActivity.SettingsFragment) this.target,
                        (Preference) this.argument,
                        (BillingManager.RestoreResult) p0);
            default:
                return VideoDetailsFragment.onResumeDownloadConfirmed(
                        (VideoDetailsFragment) this.target,
                        (String) this.argument, (DialogInterface) p0);
        }
    }
}

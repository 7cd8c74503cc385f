/*
 * Kotlin one-argument function that routes MainActivity callbacks by kind. Kind 0 handles an
 * update state, 1 a confirmed back press, 2 opening the store, and any other kind the dismissal of
 * the update dialog. The static handler's result becomes the function's return value.
 */
package com.pelmerel.robocarpoli;

import android.content.DialogInterface;

/**
 * MainActivity callbacks. Case 0 casts its argument to AppUpdateInfo; the other cases expect a
 * DialogInterface.
 */
public final class MainActivityDialogHandler implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final MainActivity activity;

    public MainActivityDialogHandler(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object dialog) {
        switch (this.kind) {
            case 0:
                return MainActivity.onUpdateStateChanged(this.activity, (com.google.android.play.core.appupdate.AppUpdateInfo) dialog);
            case 1:
                return MainActivity.onBackPressedConfirmed(this.activity, (DialogInterface) dialog);
            case 2:
                return MainActivity.openStore(this.activity, (DialogInterface) dialog);
            default:
                return MainActivity.onUpdateDismissed(this.activity, (DialogInterface) dialog);
        }
    }
}

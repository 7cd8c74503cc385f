/*
 * Kotlin function that hands fetched AppUpdateInfo to MainActivity together with a flag fixed at
 * construction. Its argument must be an AppUpdateInfo, or the cast fails.
 */
package com.pelmerel.robocarpoli;

public final class MainActivityResultHandler implements kotlin.jvm.functions.Function1 {
    public final boolean enabled;
    public final MainActivity activity;

    public MainActivityResultHandler(final MainActivity activity, boolean enabled) {
        this.enabled = enabled;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object updateInfo) {
        return MainActivity.onUpdateInfoAvailable(this.enabled, this.activity, (com.google.android.play.core.appupdate.AppUpdateInfo) updateInfo);
    }
}

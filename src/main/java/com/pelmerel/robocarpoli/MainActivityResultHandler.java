package com.pelmerel.robocarpoli;

/**
 * Carries the enabled flag captured at creation into MainActivity.onUpdateInfoAvailable.
 */
public final class MainActivityResultHandler implements P3.l_2 {
    public final boolean enabled;
    public final MainActivity activity;

    public MainActivityResultHandler(final MainActivity activity, boolean enabled) {
        this.enabled = enabled;
        this.activity = activity;
    }

    @Override
    public final Object f(Object obj) {
        return MainActivity.onUpdateInfoAvailable(this.enabled, this.activity, (O2.a_2) obj);
    }
}

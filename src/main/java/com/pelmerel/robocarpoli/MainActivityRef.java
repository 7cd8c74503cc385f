/*
 * Relays Play install state updates to the listener that MainActivity exposes. The listener is
 * fetched through the getter on every update and not stored, so each update goes to whichever
 * listener the activity returns at that moment.
 */
package com.pelmerel.robocarpoli;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;

/**
 * Holds a MainActivity reference behind the InstallStateUpdatedListener interface.
 */
public final class MainActivityRef implements InstallStateUpdatedListener {
    public final MainActivity activity;

    public MainActivityRef(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStateUpdate(final InstallState state) {
        this.activity.getInstallStateUpdatedListener().onStateUpdate(state);
    }
}

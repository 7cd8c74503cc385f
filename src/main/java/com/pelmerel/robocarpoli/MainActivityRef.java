package com.pelmerel.robocarpoli;

import Q2.b_2;

/**
 * Holds a MainActivity reference behind the b_2 interface.
 */
public final class MainActivityRef implements b_2 {
    public final MainActivity activity;

    public MainActivityRef(final MainActivity activity) {
        this.activity = activity;
    }
}

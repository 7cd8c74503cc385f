package com.pelmerel.robocarpoli;

import p2.c_2;

/**
 * Routes the completion of a review request back to MainActivity.
 */
public final class MainActivityCallback implements w2.g_2, c_2 {
    public final MainActivity activity;

    public MainActivityCallback(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void g(final p2.h_2 event) {
        MainActivity.onReviewRequestComplete(this.activity, event);
    }
}

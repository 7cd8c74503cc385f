/*
 * Forwards the completion of a Play services Task to MainActivity's review-request handler,
 * passing the activity and the finished task whether the task succeeded or failed.
 */
package com.pelmerel.robocarpoli;

import com.google.android.gms.tasks.OnCompleteListener;

public final class MainActivityCallback implements OnCompleteListener {
    public final MainActivity activity;

    public MainActivityCallback(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(final com.google.android.gms.tasks.Task event) {
        MainActivity.onReviewRequestComplete(this.activity, event);
    }
}

/*
 * Debounces clicks: onClick passes a click on to the subclass's onSingleClick only if more than
 * 1000 ms of uptime separate it from the previous click.
 */
package com.pelmerel.robocarpoli;

import android.os.SystemClock;
import android.view.View;

public abstract class OnSingleClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 1000;
    private long mLastClickTime;

    @Override
    public void onClick(View v) {
        long currentClickTime = SystemClock.uptimeMillis();
        long elapsedTime = currentClickTime - mLastClickTime;
        // Updated before the check, so rejected clicks also restart the window: taps at 5000, 5800
        // and 6600 ms give one accepted click, since each later tap is only 800 ms after the one
        // before.
        mLastClickTime = currentClickTime;

        // only accept a click that comes more than MIN_CLICK_INTERVAL after the previous one
        if (elapsedTime <= MIN_CLICK_INTERVAL) {
            return;
        }

        onSingleClick(v);
    }

    public abstract void onSingleClick(View v);

    public static final OnSingleClickListener.Companion Companion = new OnSingleClickListener.Companion();

    public static final class Companion {
        private Companion() {
        }
    }
}

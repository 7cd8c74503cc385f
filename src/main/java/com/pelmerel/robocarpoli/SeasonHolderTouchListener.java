/*
 * Touch listener for a season list item holder. Kind 0 forwards the touch to the event handler and
 * any other kind to the season handler. The holder's boolean is returned, and it decides whether
 * the touch is consumed.
 */
package com.pelmerel.robocarpoli;

import android.view.MotionEvent;
import android.view.View;

public final class SeasonHolderTouchListener implements View.OnTouchListener {
    public final int kind;
    public final SeasonListAdapter.Holder holder;

    public SeasonHolderTouchListener(SeasonListAdapter.Holder holder, int i) {
        this.kind = i;
        this.holder = holder;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (this.kind) {
            case 0:
                return this.holder.onEventTouch(view, event);
            default:
                return this.holder.onSeasonTouch(view, event);
        }
    }
}

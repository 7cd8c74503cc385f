/*
 * Forwards a touch either to a shop-list holder or to a video details fragment, chosen by the
 * selector, and returns whether that handler consumed the event.
 */
package com.pelmerel.robocarpoli;

import android.view.MotionEvent;
import android.view.View;

public final class DispatchingTouchListener implements View.OnTouchListener {
    public final int selector;
    public final Object target;

    public DispatchingTouchListener(int selector, Object obj) {
        this.selector = selector;
        this.target = obj;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // The target must match the selector: 0 expects a ShopListAdapter.ShopHolder and any other
        // value a VideoDetailsFragment, otherwise the cast throws ClassCastException.
        switch (this.selector) {
            case 0:
                return ShopListAdapter.ShopHolder.handleTouch((ShopListAdapter.ShopHolder) this.target, view, motionEvent);
            default:
                return VideoDetailsFragment.onPromoTouch((VideoDetailsFragment) this.target, view, motionEvent);
        }
    }
}

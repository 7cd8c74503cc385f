/*
 * Touch listener with no stored target that picks a static highlight handler by kind: kind 0 for
 * download list items, any other kind for video list items. It returns that handler's consumed
 * flag.
 */
package com.pelmerel.robocarpoli;

import android.view.MotionEvent;
import android.view.View;

public final class TouchDispatcher implements View.OnTouchListener {
    public final int kind;

    public TouchDispatcher(int i) {
        this.kind = i;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (this.kind) {
            case 0:
                return DownloadVideoListAdapter.Holder.highlightOnTouch(view, event);
            default:
                return VideoListAdapter.Holder.highlightTouch(view, event);
        }
    }
}

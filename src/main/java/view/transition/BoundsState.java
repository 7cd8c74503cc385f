/*
 * The bounds of a view being moved and resized by two animators, one for its top-left and one for
 * its bottom-right corner; PropertyAccessor ids 0 and 1 fill it and apply it once both corners of a
 * frame have arrived.
 */
package view.transition;

import android.view.View;

public final class BoundsState {
    public final View view;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int pendingUpdates;
    public int expectedUpdates;

    public BoundsState(View view) {
        this.view = view;
    }
}

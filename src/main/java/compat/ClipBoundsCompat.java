/*
 * Reads and sets a view's clip bounds.
 */
package compat;

import android.graphics.Rect;
import android.view.View;

public final class ClipBoundsCompat {
    public static Rect getClipBounds(View view) {
        return view.getClipBounds();
    }

    public static void setClipBounds(View view, Rect rect) {
        view.setClipBounds(rect);
    }
}

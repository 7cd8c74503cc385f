/*
 * Layout helpers for transitions.
 */
package util;

import android.view.ViewGroup;

public final class LayoutUtils {
    /**
     * Stops (true) or allows again (false) layout passes of the group; a layout asked for while
     * suppressed runs when it is allowed again.
     */
    public static void suppressLayout(ViewGroup group, boolean suppress) {
        group.suppressLayout(suppress);
    }
}

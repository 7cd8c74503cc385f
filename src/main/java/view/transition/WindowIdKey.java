/*
 * Wraps the WindowId of a ViewGroup for use as a map key; keys are equal when their window ids are
 * equal, and the hash comes from the window id.
 */
package view.transition;

import android.view.ViewGroup;
import android.view.WindowId;

public final class WindowIdKey {
    public final WindowId windowId;

    public WindowIdKey(ViewGroup parent) {
        // Captured once at construction; the key does not follow the view to another window later.
        this.windowId = parent.getWindowId();
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof WindowIdKey)) {
            return false;
        }
        return ((WindowIdKey) o).windowId.equals(this.windowId);
    }

    @Override
    public final int hashCode() {
        return this.windowId.hashCode();
    }
}

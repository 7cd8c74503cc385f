/*
 * A registry of views for the compat helpers, held weakly so that a view can still be collected;
 * nothing registers in it yet.
 */
package compat;

import android.view.View;

import java.util.WeakHashMap;

public final class ViewRegistry {
    public static final WeakHashMap<View, Object> views = new WeakHashMap<>();
}

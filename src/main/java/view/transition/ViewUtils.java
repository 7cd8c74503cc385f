/*
 * Holds the ViewUtilsImpl transitions use and sets a view's bounds through it.
 */
package view.transition;

import android.view.View;

public final class ViewUtils {
    public static final ViewUtilsImpl impl = new ViewUtilsApi21();

    public static void setBounds(View view, int left, int top, int right, int bottom) {
        impl.setBounds(view, left, top, right, bottom);
    }
}

/*
 * Implements the ViewUtilsImpl operations by calling View platform methods directly: transition
 * alpha and visibility, raw left/top/right/bottom bounds, and matrix conversion between a view's
 * local and global coordinates. Each method is a single stateless pass-through.
 */
package view.transition;

import android.graphics.Matrix;
import android.view.View;

public final class ViewUtilsApi21 extends ViewUtilsImpl {
    @Override
    public final float getAlpha(View view) {
        return view.getTransitionAlpha();
    }

    @Override
    public final void setAlpha(View view, float f) {
        view.setTransitionAlpha(f);
    }

    @Override
    public final void setBounds(View view, int i, int i2, int i3, int i4) {
        view.setLeftTopRightBottom(i, i2, i3, i4);
    }

    @Override
    public final void setVisibility(View view, int i) {
        view.setTransitionVisibility(i);
    }

    @Override
    public final void toGlobalMatrix(View view, Matrix matrix) {
        // transformMatrixToGlobal modifies the given matrix in place; the caller reads the result
        // from the same Matrix object.
        view.transformMatrixToGlobal(matrix);
    }

    @Override
    public final void toLocalMatrix(View view, Matrix matrix) {
        view.transformMatrixToLocal(matrix);
    }
}

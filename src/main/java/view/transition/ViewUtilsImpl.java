/*
 * The View operations transitions need, reached through ViewUtils.impl.
 */
package view.transition;

import android.graphics.Matrix;
import android.view.View;

/**
 * Each subclass must supply all six operations; ViewUtils.impl is the instance that transitions
 * call.
 */
public abstract class ViewUtilsImpl {
    public abstract float getAlpha(View view);

    public abstract void setAlpha(View view, float f);

    /**
     * Takes left, top, right and bottom in that order, as ViewUtils.setBounds passes them.
     */
    public abstract void setBounds(View view, int i, int i2, int i3, int i4);

    public abstract void setVisibility(View view, int i);

    public abstract void toGlobalMatrix(View view, Matrix matrix);

    public abstract void toLocalMatrix(View view, Matrix matrix);
}

/*
 * One Property class whose behavior is chosen by propertyId: ids 0 and 1 set a BoundsState's
 * top-left and bottom-right corners, 2 to 4 move or resize a View from a PointF, 5 is a View's
 * alpha, 6 its clip bounds, and any other id is a SwitchCompat thumb position. Animators drive all
 * of these through this class, with get and set switching on the same id.
 */
package view.transition;

import androidx.core.view.ViewCompat;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Property;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import java.lang.reflect.Field;

public final class PropertyAccessor extends Property {
    /**
     * Fixed per instance and used by both get and set, so one instance always reads and writes the
     * same kind of value.
     */
    public final int propertyId;

    /**
     * SwitchCompat's own thumb position property; the field and setter behind it are not public.
     */
    private static Property thumbPosition;

    private static Property thumbPosition() {
        if (thumbPosition == null) {
            try {
                Field field = SwitchCompat.class.getDeclaredField("THUMB_POS");
                field.setAccessible(true);
                thumbPosition = (Property) field.get(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return thumbPosition;
    }

    public PropertyAccessor(Class cls, String str, int i) {
        super(cls, str);
        this.propertyId = i;
    }

    @Override
    public final Object get(Object obj) {
        switch (this.propertyId) {
            case 0:
                BoundsState boundsState = (BoundsState) obj;
                return null;
            case 1:
                BoundsState boundsState2 = (BoundsState) obj;
                return null;
            case 2:
                View view = (View) obj;
                return null;
            case 3:
                View view2 = (View) obj;
                return null;
            case 4:
                View view3 = (View) obj;
                return null;
            case 5:
                View view4 = (View) obj;
                // Reads through ViewUtils.impl, the same object set uses for id 5, so reads and
                // writes go through one accessor.
                return ViewUtils.impl.getAlpha(view4);
            case 6:
                View view5 = (View) obj;
                return ViewCompat.getClipBounds(view5);
        }
        SwitchCompat switchCompat = (SwitchCompat) obj;
        // Any id outside 0 to 6 lands here and needs a SwitchCompat target; its mThumbPosition field is
        // returned boxed as a Float, and any other target type throws ClassCastException.
        return thumbPosition().get(switchCompat);
    }

    @Override
    public final void set(Object obj, Object obj2) {
        switch (this.propertyId) {
            case 0:
                BoundsState boundsState = (BoundsState) obj;
                PointF pointF = (PointF) obj2;
                boundsState.getClass();
                // Id 0 stores top-left and counts it in pendingUpdates; bounds are applied only
                // when id 1 has counted the same number of bottom-right updates, so both corners
                // of one frame reach a single setBounds call.
                boundsState.left = Math.round(pointF.x);
                int round = Math.round(pointF.y);
                boundsState.top = round;
                int i = boundsState.pendingUpdates + 1;
                boundsState.pendingUpdates = i;
                // Example: top-left arrives first, pendingUpdates becomes 1 while expectedUpdates
                // is 0, so nothing is applied; the next bottom-right update raises expectedUpdates
                // to 1, matches, applies all four edges and resets both counters to 0.
                if (boundsState.expectedUpdates == i) {
                    int i2 = boundsState.left;
                    int i3 = boundsState.right;
                    int i4 = boundsState.bottom;
                    // round is passed for the top edge; it holds the same value just stored in
                    // boundsState.top.
                    ViewUtils.setBounds(boundsState.view, i2, round, i3, i4);
                    boundsState.pendingUpdates = 0;
                    boundsState.expectedUpdates = 0;
                    return;
                }
                return;
            case 1:
                BoundsState boundsState2 = (BoundsState) obj;
                PointF pointF2 = (PointF) obj2;
                boundsState2.getClass();
                boundsState2.right = Math.round(pointF2.x);
                int round2 = Math.round(pointF2.y);
                boundsState2.bottom = round2;
                int i5 = boundsState2.expectedUpdates + 1;
                boundsState2.expectedUpdates = i5;
                // Mirror of id 0: whichever corner arrives second triggers the update, so the
                // order in which the two animators fire does not matter.
                if (boundsState2.pendingUpdates == i5) {
                    int i6 = boundsState2.left;
                    int i7 = boundsState2.top;
                    int i8 = boundsState2.right;
                    ViewUtils.setBounds(boundsState2.view, i6, i7, i8, round2);
                    boundsState2.pendingUpdates = 0;
                    boundsState2.expectedUpdates = 0;
                    return;
                }
                return;
            case 2:
                View view = (View) obj;
                PointF pointF3 = (PointF) obj2;
                // Moves only the bottom-right corner; left and top are read from the view's
                // current position.
                ViewUtils.setBounds(view, view.getLeft(), view.getTop(), Math.round(pointF3.x), Math.round(pointF3.y));
                return;
            case 3:
                View view2 = (View) obj;
                PointF pointF4 = (PointF) obj2;
                // Moves only the top-left corner, keeping the view's current right and bottom.
                ViewUtils.setBounds(view2, Math.round(pointF4.x), Math.round(pointF4.y), view2.getRight(), view2.getBottom());
                return;
            case 4:
                View view3 = (View) obj;
                PointF pointF5 = (PointF) obj2;
                int round3 = Math.round(pointF5.x);
                int round4 = Math.round(pointF5.y);
                // Translates without resizing: the PointF is the new top-left and the current
                // width and height are kept, e.g. a point (10.4, 20.6) on a 100 by 50 view gives
                // bounds 10, 21, 110, 71.
                ViewUtils.setBounds(view3, round3, round4, view3.getWidth() + round3, view3.getHeight() + round4);
                return;
            case 5:
                View view4 = (View) obj;
                float floatValue = ((Float) obj2).floatValue();
                ViewUtils.impl.setAlpha(view4, floatValue);
                return;
            case 6:
                View view5 = (View) obj;
                Rect rect = (Rect) obj2;
                ViewCompat.setClipBounds(view5, rect);
                return;
            // Any other id sets the thumb position of a SwitchCompat target from the Float value.
            default:
                thumbPosition().set((SwitchCompat) obj, (Float) obj2);
        }
    }
}

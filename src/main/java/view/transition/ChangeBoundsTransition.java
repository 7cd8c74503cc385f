/*
 * Moves and resizes the views under the scene root whose bounds changed, from the old bounds to the
 * new, and keeps their parent from laying them out meanwhile.
 */
package view.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PointFEvaluator;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

public class ChangeBoundsTransition extends AnimatorTransition {
    /**
     * Ids 0 and 1 go with a BoundsState target, so both corners can change together; ids 2 to 4
     * are used below with the view itself as target.
     */
    static final PropertyAccessor TOP_LEFT = new PropertyAccessor(PointF.class, "topLeft", 0);
    static final PropertyAccessor BOTTOM_RIGHT = new PropertyAccessor(PointF.class, "bottomRight", 1);
    static final PropertyAccessor BOTTOM_RIGHT_ONLY = new PropertyAccessor(PointF.class, "bottomRight", 2);
    static final PropertyAccessor TOP_LEFT_ONLY = new PropertyAccessor(PointF.class, "topLeft", 3);
    static final PropertyAccessor POSITION = new PropertyAccessor(PointF.class, "position", 4);

    @Override
    Object captureValues(View view) {
        // A view not yet laid out gives null and is left out of the capture, so it never reaches
        // createAnimator with bounds.
        return view.isLaidOut() ? new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()) : null;
    }

    @Override
    Animator createAnimator(ViewGroup sceneRoot, View view, Object start, Object end) {
        // A view that is only in the start capture or only in the end capture is not animated by
        // this transition.
        if (start == null || end == null) {
            return null;
        }
        Rect from = (Rect) start;
        Rect to = (Rect) end;
        boolean topLeft = from.left != to.left || from.top != to.top;
        boolean bottomRight = from.right != to.right || from.bottom != to.bottom;
        if (!topLeft && !bottomRight) {
            return null;
        }
        // captureEnd runs after the new layout, so the view is first put back at its old bounds,
        // and the animator then moves it from there.
        ViewUtils.setBounds(view, from.left, from.top, from.right, from.bottom);
        Animator animator;
        // For example, from (0,0,100,50) to (20,10,120,60) both corners move, but the width of 100
        // and the height of 50 stay the same, so one POSITION animator moves the view; from
        // (0,0,100,50) to (0,0,140,50) only the bottom-right corner changes, which gives
        // BOTTOM_RIGHT_ONLY.
        if (!bottomRight) {
            animator = ofPoint(view, TOP_LEFT_ONLY, from.left, from.top, to.left, to.top);
        } else if (!topLeft) {
            animator = ofPoint(view, BOTTOM_RIGHT_ONLY, from.right, from.bottom, to.right, to.bottom);
        } else if (from.width() == to.width() && from.height() == to.height()) {
            animator = ofPoint(view, POSITION, from.left, from.top, to.left, to.top);
        } else {
            // The size and the position both change, so the two corners run as separate animators
            // that write into one shared BoundsState.
            BoundsState bounds = new BoundsState(view);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(ofPoint(bounds, TOP_LEFT, from.left, from.top, to.left, to.top),
                    ofPoint(bounds, BOTTOM_RIGHT, from.right, from.bottom, to.right, to.bottom));
            // the animators hold their target weakly; this keeps the bounds while they run
            set.addListener(new AnimatorListenerAdapter() {
                final BoundsState target = bounds;
            });
            animator = set;
        }
        if (view.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view.getParent();
            // The parent is kept from laying out while the animation runs, so no layout pass
            // overwrites the bounds the animators set. A LayoutSuppressor is added as a listener
            // of this transition for each animated view that has a ViewGroup parent.
            parent.suppressLayout(true);
            addListener(new LayoutSuppressor(parent));
        }
        return animator;
    }

    /**
     * Animates a PointF property from (fromX, fromY) to (toX, toY), interpolating both coordinates
     * together.
     */
    private static ObjectAnimator ofPoint(Object target, PropertyAccessor property, int fromX, int fromY, int toX, int toY) {
        return ObjectAnimator.ofObject(target, property, new PointFEvaluator(), new PointF(fromX, fromY), new PointF(toX, toY));
    }
}

/*
 * Brings views in or out of a scene by their transition alpha: mode 1 fades in the views that
 * appear under the scene root; mode 2 fades out the views removed from it, drawing each meanwhile
 * as a ghost in the scene root's overlay.
 */
package view.transition;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

public class SlideTransition extends AnimatorTransition {
    /** Tag under which a removed view holds its ghost while it fades out. */
    static final int SAVE_OVERLAY_VIEW = 2131362249;
    static final PropertyAccessor ALPHA = new PropertyAccessor(Float.class, "transitionAlpha", 5);
    private final int mode;

    public SlideTransition(int mode) {
        this.mode = mode;
    }

    @Override
    Object captureValues(View view) {
        return view.getVisibility();
    }

    @Override
    Animator createAnimator(ViewGroup sceneRoot, View view, Object start, Object end) {
        Integer visible = View.VISIBLE;
        if (this.mode == 1 && !visible.equals(start) && visible.equals(end)
                && (view.getParent() == sceneRoot || visible.equals(this.startValues.get(view.getParent())))) {
            ViewUtils.impl.setAlpha(view, 0.0f);
            addListener(new TransitionAction(0, view));
            return ObjectAnimator.ofFloat(view, ALPHA, 1.0f);
        }
        // a removed view still in a removed parent goes with that parent's ghost
        if (this.mode == 2 && visible.equals(start) && end == null && view.getParent() == null) {
            view.setTag(SAVE_OVERLAY_VIEW, view);
            sceneRoot.getOverlay().add(view);
            addListener(new TransitionAction(0, view));
            addListener(new GhostOverlayListener(this, sceneRoot, view, view));
            return ObjectAnimator.ofFloat(view, ALPHA, 0.0f);
        }
        return null;
    }
}

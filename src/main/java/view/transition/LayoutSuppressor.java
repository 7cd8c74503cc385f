/*
 * Keeps layout on a scene root in step with a transition's lifecycle: layout is released on pause
 * and cancel and suppressed again on resume. At end it is released unless a cancel already did so,
 * and the listener then unregisters itself.
 */
package view.transition;

import util.LayoutUtils;

import android.view.ViewGroup;

public final class LayoutSuppressor extends TransitionListenerAdapter {
    public final ViewGroup sceneRoot;
    /**
     * Set to true only by a cancel; it lets onTransitionEnd skip a second release.
     */
    public boolean suppressed;

    public LayoutSuppressor(ViewGroup viewGroup) {
        this.sceneRoot = viewGroup;
        this.suppressed = false;
    }

    @Override
    public final void onTransitionCancel() {
        LayoutUtils.suppressLayout(this.sceneRoot, false);
        this.suppressed = true;
    }

    @Override
    public final void onTransitionPause() {
        LayoutUtils.suppressLayout(this.sceneRoot, false);
    }

    @Override
    public final void onTransitionEnd(AnimatorTransition transition) {
        if (!this.suppressed) {
            LayoutUtils.suppressLayout(this.sceneRoot, false);
        }
        transition.removeListener(this);
    }

    @Override
    public final void onTransitionResume() {
        LayoutUtils.suppressLayout(this.sceneRoot, true);
    }
}

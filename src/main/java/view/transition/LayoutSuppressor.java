/*
 * Keeps layout on a scene root in step with a transition's lifecycle: layout is released on pause
 * and cancel and suppressed again on resume. At end it is released unless a cancel already did so,
 * and the listener then unregisters itself.
 */
package view.transition;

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
        this.sceneRoot.suppressLayout(false);
        this.suppressed = true;
    }

    @Override
    public final void onTransitionPause() {
        this.sceneRoot.suppressLayout(false);
    }

    @Override
    public final void onTransitionEnd(AnimatorTransition transition) {
        if (!this.suppressed) {
            this.sceneRoot.suppressLayout(false);
        }
        transition.removeListener(this);
    }

    @Override
    public final void onTransitionResume() {
        this.sceneRoot.suppressLayout(true);
    }
}

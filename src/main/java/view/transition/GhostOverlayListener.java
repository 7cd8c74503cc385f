/*
 * Manages a ghost view drawn in the scene root's overlay while a SlideTransition runs. Pause takes
 * the ghost out of the overlay; resume puts it back, or, if it is still attached, cancels the
 * transition's animators and tells its listeners; end clears a tag on the start view, removes the
 * ghost and unregisters this listener.
 */
package view.transition;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public final class GhostOverlayListener extends TransitionListenerAdapter {
    public final SlideTransition transitionSet;
    public final ViewGroup sceneRoot;
    public final View ghostView;
    public final View startView;

    public GhostOverlayListener(SlideTransition transitionSet, ViewGroup sceneRoot, View obj, View view) {
        this.transitionSet = transitionSet;
        this.sceneRoot = sceneRoot;
        this.ghostView = obj;
        this.startView = view;
    }

    @Override
    public final void onTransitionPause() {
        this.sceneRoot.getOverlay().remove(this.ghostView);
    }

    @Override
    public final void onTransitionEnd(AnimatorTransition transition) {
        this.startView.setTag(2131362249, null);
        this.sceneRoot.getOverlay().remove(this.ghostView);
        // Removing itself here means a later run of the same transition no longer calls this
        // listener.
        transition.removeListener(this);
    }

    @Override
    public final void onTransitionResume() {
        View view = this.ghostView;
        if (view.getParent() == null) {
            this.sceneRoot.getOverlay().add(view);
            return;
        }
        // the ghost is still attached: cancel the running animators and notify listeners
        AnimatorTransition transitionSet = this.transitionSet;
        ArrayList arrayList = transitionSet.animators;
        // Walking from the last index down means a cancel that removes entries at or after i
        // leaves the indexes still to be visited unchanged.
        for (int i = arrayList.size() - 1; i >= 0; i--) {
            ((Animator) arrayList.get(i)).cancel();
        }
        ArrayList arrayList2 = transitionSet.listeners;
        if (arrayList2 != null && arrayList2.size() > 0) {
            // Iterates over a copy, so listeners that add or remove themselves during
            // onTransitionCancel do not disturb this loop.
            ArrayList arrayList3 = (ArrayList) transitionSet.listeners.clone();
            int size = arrayList3.size();
            for (int i2 = 0; i2 < size; i2++) {
                ((TransitionCallback) arrayList3.get(i2)).onTransitionCancel();
            }
        }
    }
}

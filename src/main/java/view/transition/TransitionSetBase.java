/*
 * A transition made of other transitions, run together (ordering 0) or one after another in the
 * order they were added (ordering 1). Its listeners hear its start when the first of them starts
 * and its end when the last of them has ended.
 */
package view.transition;

import android.view.ViewGroup;

import java.util.ArrayList;

public class TransitionSetBase extends AnimatorTransition {
    /** True from the start of the first transition to the end of the last. */
    public boolean started;
    /** Transitions of the current run that have not ended yet. */
    public int activeCount;
    final ArrayList<AnimatorTransition> transitions = new ArrayList<>();
    private int ordering;

    public TransitionSetBase setOrdering(int ordering) {
        this.ordering = ordering;
        return this;
    }

    public TransitionSetBase addTransition(AnimatorTransition transition) {
        this.transitions.add(transition);
        return this;
    }

    @Override
    public void captureStart(ViewGroup sceneRoot) {
        for (AnimatorTransition transition : this.transitions) {
            transition.captureStart(sceneRoot);
        }
    }

    @Override
    public void captureEnd(ViewGroup sceneRoot) {
        for (AnimatorTransition transition : this.transitions) {
            transition.captureEnd(sceneRoot);
        }
    }

    @Override
    public void startTransition() {
        TransitionAction setListener = new TransitionAction();
        setListener.target = this;
        for (AnimatorTransition transition : this.transitions) {
            transition.addListener(setListener);
        }
        this.activeCount = this.transitions.size();
        if (this.ordering == 0) {
            for (AnimatorTransition transition : this.transitions) {
                transition.startTransition();
            }
            return;
        }
        for (int i = 1; i < this.transitions.size(); i++) {
            this.transitions.get(i - 1).addListener(new TransitionAction(1, this.transitions.get(i)));
        }
        if (!this.transitions.isEmpty()) {
            this.transitions.get(0).startTransition();
        }
    }

    @Override
    public void pause() {
        super.pause();
        for (AnimatorTransition transition : this.transitions) {
            transition.pause();
        }
    }

    @Override
    public void resume() {
        super.resume();
        for (AnimatorTransition transition : this.transitions) {
            transition.resume();
        }
    }
}

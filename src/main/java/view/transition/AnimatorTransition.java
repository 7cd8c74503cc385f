/*
 * A transition: it records values of the views under a scene root before a change (captureStart)
 * and after it (captureEnd), makes an animator for each view whose values changed, and runs them
 * (startTransition). Listeners hear its start when it begins to run and its end when its last
 * animator has ended, and hear pause and resume.
 */
package view.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.function.Consumer;

public class AnimatorTransition {
    /** Animators now running; each removes itself when it ends. */
    public final ArrayList<Animator> animators = new ArrayList<>();
    /** Null until the first listener is added. */
    public ArrayList<TransitionCallback> listeners;
    /** Animators made by captureEnd and not yet run. */
    final ArrayList<Animator> created = new ArrayList<>();
    final LinkedHashMap<View, Object> startValues = new LinkedHashMap<>();
    final LinkedHashMap<View, Object> endValues = new LinkedHashMap<>();
    /** Starts not yet matched by an end: the run itself and each running animator. */
    private int runs;

    public AnimatorTransition addListener(TransitionCallback listener) {
        if (this.listeners == null) {
            this.listeners = new ArrayList<>();
        }
        this.listeners.add(listener);
        return this;
    }

    public AnimatorTransition removeListener(TransitionCallback listener) {
        if (this.listeners != null) {
            this.listeners.remove(listener);
        }
        return this;
    }

    /** The values of the view this transition animates, or null to leave the view out. */
    Object captureValues(View view) {
        return null;
    }

    /** An animator from the start to the end values (null where the view was not there), or null. */
    Animator createAnimator(ViewGroup sceneRoot, View view, Object start, Object end) {
        return null;
    }

    /** Records the views under sceneRoot; call before changing them. */
    public void captureStart(ViewGroup sceneRoot) {
        this.startValues.clear();
        capture(sceneRoot, this.startValues);
    }

    /** Records the views under sceneRoot after the change has been laid out and makes the animators. */
    public void captureEnd(ViewGroup sceneRoot) {
        this.endValues.clear();
        capture(sceneRoot, this.endValues);
        LinkedHashSet<View> views = new LinkedHashSet<>(this.startValues.keySet());
        views.addAll(this.endValues.keySet());
        for (View view : views) {
            Animator animator = createAnimator(sceneRoot, view, this.startValues.get(view), this.endValues.get(view));
            if (animator != null) {
                this.created.add(animator);
            }
        }
    }

    private void capture(ViewGroup group, LinkedHashMap<View, Object> values) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            Object value = captureValues(child);
            if (value != null) {
                values.put(child, value);
            }
            if (child instanceof ViewGroup) {
                capture((ViewGroup) child, values);
            }
        }
    }

    /** Runs the animators captureEnd made; the transition ends when the last of them has ended. */
    public void startTransition() {
        start();
        for (Animator animator : this.created) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    AnimatorTransition.this.animators.add(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    AnimatorTransition.this.animators.remove(animation);
                    end();
                }
            });
            start();
            animator.start();
        }
        this.created.clear();
        end();
    }

    void start() {
        if (this.runs++ == 0) {
            notifyListeners(TransitionCallback::onTransitionStart);
        }
    }

    void end() {
        if (--this.runs == 0) {
            notifyListeners(listener -> listener.onTransitionEnd(this));
        }
    }

    public void pause() {
        for (int i = this.animators.size() - 1; i >= 0; i--) {
            this.animators.get(i).pause();
        }
        notifyListeners(TransitionCallback::onTransitionPause);
    }

    public void resume() {
        for (int i = this.animators.size() - 1; i >= 0; i--) {
            this.animators.get(i).resume();
        }
        notifyListeners(TransitionCallback::onTransitionResume);
    }

    /** Calls each listener; on a copy, as listeners remove themselves while being called. */
    private void notifyListeners(Consumer<TransitionCallback> call) {
        if (this.listeners != null) {
            for (TransitionCallback listener : new ArrayList<>(this.listeners)) {
                call.accept(listener);
            }
        }
    }
}

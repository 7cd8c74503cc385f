/*
 * A TransitionCallback that does nothing; listeners override only the calls they need.
 */
package view.transition;

public class TransitionListenerAdapter implements TransitionCallback {
    @Override
    public void onTransitionStart() {
    }

    @Override
    public void onTransitionEnd(AnimatorTransition transition) {
    }

    @Override
    public void onTransitionCancel() {
    }

    @Override
    public void onTransitionPause() {
    }

    @Override
    public void onTransitionResume() {
    }
}

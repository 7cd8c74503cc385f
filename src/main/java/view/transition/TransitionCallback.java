/*
 * Told by an AnimatorTransition when it starts, ends, is cancelled, paused or resumed.
 */
package view.transition;

public interface TransitionCallback {
    void onTransitionStart();

    void onTransitionEnd(AnimatorTransition transition);

    void onTransitionCancel();

    void onTransitionPause();

    void onTransitionResume();
}

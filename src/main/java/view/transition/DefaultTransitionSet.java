/*
 * Transition set with ordering 1 that holds a SlideTransition(2), a ChangeBoundsTransition and a
 * SlideTransition(1), added in that order.
 */
package view.transition;

public final class DefaultTransitionSet extends TransitionSetBase {
    public DefaultTransitionSet() {
        setOrdering(1);
        addTransition(new SlideTransition(2));
        addTransition(new ChangeBoundsTransition());
        addTransition(new SlideTransition(1));
    }
}

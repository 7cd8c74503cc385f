/*
 * One listener class for three actions chosen by actionType: 0 restores a view's alpha to 1 at the
 * end, 1 starts another transition at the end, and 2, the default, starts a TransitionSetBase once
 * and ends it after the last end call. The untyped target is cast to whatever the chosen action
 * needs.
 */
package view.transition;

import android.view.View;

public final class TransitionAction extends TransitionListenerAdapter {
    public final int actionType;
    public Object target;

    /**
     * Leaves target null; it has to be set to a TransitionSetBase before any callback fires, or
     * the field accesses in both callbacks throw.
     */
    public TransitionAction() {
        this.actionType = 2;
    }

    public TransitionAction(int actionType, Object target) {
        this.actionType = actionType;
        this.target = target;
    }

    @Override
    public void onTransitionStart() {
        switch (this.actionType) {
            case 2:
                TransitionSetBase set = (TransitionSetBase) this.target;
                // The started flag stops the set from being started again if onTransitionStart
                // fires more than once before it ends.
                if (!set.started) {
                    set.start();
                    set.started = true;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public final void onTransitionEnd(AnimatorTransition transition) {
        switch (this.actionType) {
            case 0:
                ViewUtils.impl.setAlpha((View) this.target, 1.0f);
                ViewUtils.impl.getClass();
                transition.removeListener(this);
                break;
            case 1:
                ((AnimatorTransition) this.target).startTransition();
                transition.removeListener(this);
                break;
            default:
                TransitionSetBase transitionSetBase = (TransitionSetBase) this.target;
                // Each end decrements activeCount; starting from 3, only the third call reaches 0,
                // which clears started so the set can start again and calls end().
                int i = transitionSetBase.activeCount - 1;
                transitionSetBase.activeCount = i;
                if (i == 0) {
                    transitionSetBase.started = false;
                    transitionSetBase.end();
                }
                transition.removeListener(this);
                break;
        }
    }
}

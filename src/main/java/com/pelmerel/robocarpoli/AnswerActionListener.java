/*
 * Routes an editor action from a text field to the answer handler of one of two bottom-sheet
 * fragments. Kind 0 casts the stored fragment to PGAppLinkFragment, and any other kind casts it to
 * ParentalGateFragment, so the fragment passed in must match its kind. The handler's boolean is
 * returned unchanged, and it tells the TextView whether the action was consumed.
 */
package com.pelmerel.robocarpoli;

import android.view.KeyEvent;
import android.widget.TextView;

public final class AnswerActionListener implements TextView.OnEditorActionListener {
    public final int kind;
    public final RoundedBottomSheetDialogFragment fragment;

    public AnswerActionListener(RoundedBottomSheetDialogFragment roundedBottomSheetDialogFragment, int i) {
        this.kind = i;
        this.fragment = roundedBottomSheetDialogFragment;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        switch (this.kind) {
            case 0:
                return PGAppLinkFragment.checkAnswerSubmit((PGAppLinkFragment) this.fragment,
                        textView, actionId, keyEvent);
            default:
                return ParentalGateFragment.onAnswerSubmitted((ParentalGateFragment) this.fragment,
                        textView, actionId, keyEvent);
        }
    }
}

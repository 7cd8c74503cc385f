/*
 * Click listener for the introduction screen. Kind 0 opens the terms, kind 1 opens the privacy
 * text, and any other kind confirms. Each branch calls an instance method on the stored fragment
 * with the clicked view.
 */
package com.pelmerel.robocarpoli;

import android.view.View;

public final class IntroductionClickListener implements View.OnClickListener {
    public final int kind;
    public final IntroductionFragment fragment;

    public IntroductionClickListener(IntroductionFragment introductionFragment, int i) {
        this.kind = i;
        this.fragment = introductionFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.fragment.onTermsClick(view);
                break;
            case 1:
                this.fragment.onPrivacyClick(view);
                break;
            default:
                this.fragment.onConfirmClick(view);
                break;
        }
    }
}

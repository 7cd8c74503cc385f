/*
 * Click listener for a ParentalGateFragment that scrolls the sheet to the top for kind 0 and hides
 * it for any other kind. Both branches forward the fragment and the clicked view to a static
 * method.
 */
package com.pelmerel.robocarpoli;

import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    public final int kind;
    public final ParentalGateFragment fragment;

    public DismissClickListener(ParentalGateFragment parentalGateFragment, int i) {
        this.kind = i;
        this.fragment = parentalGateFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ParentalGateFragment.scrollToTop(this.fragment, view);
                break;
            default:
                ParentalGateFragment.hideSheet(this.fragment, view);
                break;
        }
    }
}

/*
 * Click listener for SeasonDetailsFragment that collapses the sheet for kind 0 and scrolls it to
 * the top for any other kind. This is the reverse of DismissClickListener, where kind 0 scrolls.
 */
package com.pelmerel.robocarpoli;

import android.view.View;

public final class SeasonDetailsClickListener implements View.OnClickListener {
    public final int kind;
    public final SeasonDetailsFragment fragment;

    public SeasonDetailsClickListener(SeasonDetailsFragment seasonDetailsFragment, int i) {
        this.kind = i;
        this.fragment = seasonDetailsFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                SeasonDetailsFragment.collapseSheet(this.fragment, view);
                break;
            default:
                SeasonDetailsFragment.scrollToTop(this.fragment, view);
                break;
        }
    }
}

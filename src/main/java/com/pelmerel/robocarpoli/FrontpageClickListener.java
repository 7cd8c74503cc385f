/*
 * Click listener for the front page that opens the more menu for kind 0 and the sort menu for any
 * other kind. Both static calls receive the stored theme wrapper, the fragment and the clicked
 * view, so one listener class serves two buttons.
 */
package com.pelmerel.robocarpoli;

import android.view.View;

public final class FrontpageClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * Only passed through, unchanged, to the two menu methods.
     */
    public final androidx.appcompat.view.ContextThemeWrapper presenter;
    public final FrontpageFragment fragment;

    public FrontpageClickListener(androidx.appcompat.view.ContextThemeWrapper presenter, FrontpageFragment frontpageFragment, int i) {
        this.kind = i;
        this.presenter = presenter;
        this.fragment = frontpageFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                FrontpageFragment.showMoreMenu(this.presenter, this.fragment, view);
                break;
            default:
                FrontpageFragment.showSortMenu(this.presenter, this.fragment, view);
                break;
        }
    }
}

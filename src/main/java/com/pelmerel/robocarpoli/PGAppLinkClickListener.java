package com.pelmerel.robocarpoli;

import android.view.View;

/**
 * Kind 0 scrolls to the top, kind 1 hides the sheet, and any other kind opens the store.
 */
public final class PGAppLinkClickListener implements View.OnClickListener {
    public final int kind;
    public final PGAppLinkFragment fragment;

    public PGAppLinkClickListener(PGAppLinkFragment pGAppLinkFragment, int i) {
        this.kind = i;
        this.fragment = pGAppLinkFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                PGAppLinkFragment.scrollToTop(this.fragment, view);
                break;
            case 1:
                PGAppLinkFragment.hideSheet(this.fragment, view);
                break;
            default:
                PGAppLinkFragment.openStore(this.fragment, view);
                break;
        }
    }
}

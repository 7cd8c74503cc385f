/*
 * Click listener for PGAppLinkFragment. Kind 0 scrolls to the top, kind 1 hides the sheet, and any
 * other kind opens the store. Each branch calls an instance method on the stored fragment with the
 * clicked view.
 */
package com.pelmerel.robocarpoli;

import android.view.View;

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
                this.fragment.scrollToTop(view);
                break;
            case 1:
                this.fragment.hideSheet(view);
                break;
            default:
                this.fragment.openStore(view);
                break;
        }
    }
}

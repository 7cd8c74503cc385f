package com.pelmerel.robocarpoli;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

/**
 * Handles a front page menu item; kind 1 is the more menu, and any other kind the sort menu.
 */
public final class FrontpageMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    public final int kind;
    public final FrontpageFragment fragment;

    public FrontpageMenuItemClickListener(FrontpageFragment frontpageFragment, int kind) {
        this.kind = kind;
        this.fragment = frontpageFragment;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        switch (this.kind) {
            case 1:
                return FrontpageFragment.onMoreMenuItemSelected(this.fragment, menuItem);
            default:
                return FrontpageFragment.onSortMenuItemSelected(this.fragment, menuItem);
        }
    }
}

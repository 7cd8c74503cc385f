/*
 * Click listener that holds two untyped objects and casts them according to kind before forwarding
 * the click. The branches cover an episode click, a product purchase on the parental gate, a
 * binge-watching click, a tap on the empty shop card, and, as the default, a video card click. The
 * constructor takes target, kind, argument, and each branch expects its own pair of types, so a
 * mismatch fails at the cast.
 */
package com.pelmerel.robocarpoli;

import android.content.Context;
import android.view.View;

import com.pelmerel.roilab.assets.ShopProduct;
import com.pelmerel.roilab.assets.Video;

public final class PurchaseClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object argument;

    public PurchaseClickListener(Object o, int i, Object o2) {
        this.kind = i;
        this.target = o;
        this.argument = o2;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                EpisodeListAdapter.Holder.notifyItemClick((EpisodeListAdapter) this.target,
                        (Video) this.argument, view);
                break;
            case 1:
                ((ParentalGateFragment) this.target).purchaseProduct(
                        (ShopProduct) this.argument, view);
                break;
            case 2:
                // In this branch the String is the target and the fragment is the argument, the
                // reverse of the other branches' order.
                SeasonDetailsFragment.onBingeWatchingClick((String) this.target,
                        (SeasonDetailsFragment) this.argument, view);
                break;
            case 3:
                ShopListAdapter.EmptyShopHolder.onEmptyCardClicked((Context) this.target,
                        (ShopListAdapter) this.argument, view);
                break;
            default:
                VideoListAdapter.Holder.bindClick((VideoListAdapter) this.target,
                        (Video) this.argument, view);
                break;
        }
    }
}

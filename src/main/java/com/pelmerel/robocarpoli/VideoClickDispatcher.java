/*
 * Click listener that carries three untyped objects, and each branch casts them to its own types.
 * The branches handle a download item click, a shop product click, a search started from a chip,
 * or, by default, the download info click on the video details screen. Unlike the other
 * dispatchers, this class takes the kind as its last constructor argument.
 */
package com.pelmerel.robocarpoli;

import android.content.Context;
import android.view.View;

import com.google.android.material.chip.Chip;
import com.pelmerel.roilab.assets.ShopProduct;
import com.pelmerel.roilab.assets.Video;

public final class VideoClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;

    public VideoClickDispatcher(Object o, Object o2, Object o3, int i) {
        this.kind = i;
        this.target = o;
        this.first = o2;
        this.second = o3;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                DownloadVideoListAdapter.Holder.notifyClick((DownloadVideoListAdapter.Handler) this.target,
                        (Video) this.first, (String) this.second, view);
                break;
            case 1:
                // Here the target is the ShopProduct, followed by the context and the adapter, so
                // this branch does not follow the handler-first or fragment-first order of the
                // other branches.
                ShopListAdapter.ShopHolder.onProductClicked((ShopProduct) this.target,
                        (Context) this.first, (ShopListAdapter) this.second, view);
                break;
            case 2:
                VideoDetailsFragment.startSearch((VideoDetailsFragment) this.target,
                        (Chip) this.first, (String) this.second, view);
                break;
            default:
                VideoDetailsFragment.onDownloadInfoClick((VideoDetailsFragment) this.target,
                        (Video) this.first, (String) this.second, view);
                break;
        }
    }
}

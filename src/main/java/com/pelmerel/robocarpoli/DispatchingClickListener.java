/*
 * Routes a click to one of six static VideoDetailsFragment actions, chosen by the selector fixed
 * at construction, passing the fragment and the clicked view.
 */
package com.pelmerel.robocarpoli;

import android.view.View;

public final class DispatchingClickListener implements View.OnClickListener {
    /**
     * Held as a strong reference, so the fragment stays reachable for as long as this listener
     * stays attached to a view.
     */
    public final VideoDetailsFragment fragment;
    public final int selector;

    public DispatchingClickListener(VideoDetailsFragment videoDetailsFragment, int selector) {
        this.selector = selector;
        this.fragment = videoDetailsFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Selectors 0 to 4 each pick a fixed action; any other value, such as 5 or -1, plays the
        // next video.
        switch (this.selector) {
            case 0:
                VideoDetailsFragment.hideBottomSheet(this.fragment, view);
                break;
            case 1:
                VideoDetailsFragment.onTabClicked(this.fragment, view);
                break;
            case 2:
                VideoDetailsFragment.scrollToTop(this.fragment, view);
                break;
            case 3:
                VideoDetailsFragment.onCloseClicked(this.fragment, view);
                break;
            case 4:
                VideoDetailsFragment.playPreviousVideo(this.fragment, view);
                break;
            default:
                VideoDetailsFragment.playNextVideo(this.fragment, view);
                break;
        }
    }
}

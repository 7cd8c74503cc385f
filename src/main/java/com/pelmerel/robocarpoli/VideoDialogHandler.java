package com.pelmerel.robocarpoli;

import android.content.DialogInterface;

import com.pelmerel.roilab.assets.Video;

/**
 * Dialog callback carrying a video and its title; kind 0 deletes a download, and any other kind
 * goes to the video details handler.
 */
public final class VideoDialogHandler implements P3.l_2 {
    public final int kind;
    public final Video video;
    public final String title;

    public VideoDialogHandler(Video video, String str, int i) {
        this.kind = i;
        this.video = video;
        this.title = str;
    }

    @Override
    public final Object f(Object dialog) {
        switch (this.kind) {
            case 0:
                return DownloadsFragment$onViewCreated$1$1.deleteDownloadOnConfirm(
                        this.video, this.title, (DialogInterface) dialog);
            default:
                return VideoDetailsFragment.onVideoDialogConfirmed(this.video, this.title, (DialogInterface) dialog);
        }
    }
}

/*
 * Kotlin one-argument function for dialogs about one video and a stored string. Kind 0 deletes the
 * download whose key is built from the video id and that string. Any other kind forwards the
 * dialog to VideoDetailsFragment.
 */
package com.pelmerel.robocarpoli;

import android.content.DialogInterface;

import com.pelmerel.roilab.assets.Video;

public final class VideoDialogHandler implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final Video video;
    public final String title;

    public VideoDialogHandler(Video video, String str, int i) {
        this.kind = i;
        this.video = video;
        this.title = str;
    }

    @Override
    public final Object invoke(Object dialog) {
        switch (this.kind) {
            case 0:
                // This branch ignores the dialog argument and returns Unit itself.
                PoliApp.Companion.getInstance().deleteDownload(
                        com.pelmerel.roilab.assets.DownloadKey.Companion.make(this.video.getId(), this.title));
                return kotlin.Unit.INSTANCE;
            default:
                return VideoDetailsFragment.onVideoDialogConfirmed(this.video, this.title, (DialogInterface) dialog);
        }
    }
}

/*
 * Lists downloaded videos in a RecyclerView, one card per download key that combines a video id
 * and a language. onBindViewHolder splits each key with DownloadKey.destruct, looks the id up in
 * the Videos singleton and passes the Video and language to Holder.bind; if the key cannot be
 * split or the video is not found, bind is skipped and the recycled card keeps its earlier
 * contents. Holder fills the card text and sends taps to the Handler: a row tap goes to onClick,
 * and a remove tap goes to onRemove only while editMode is on. Neither setter notifies
 * RecyclerView, so visible rows change only when they are rebound.
 */
package com.pelmerel.robocarpoli;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelmerel.roilab.assets.DownloadKey;
import com.pelmerel.roilab.assets.I18N;
import com.pelmerel.roilab.assets.Video;
import com.pelmerel.roilab.assets.Videos;

import java.util.ArrayList;

import kotlin.Pair;

public final class DownloadVideoListAdapter extends RecyclerView.Adapter<DownloadVideoListAdapter.Holder> {

    public static final Companion Companion = new Companion();
    private static final String TAG = "DownloadVideoList";

    private final Context context;
    /**
     * The list is kept by reference, so getItemCount and getItemId always read the caller's
     * current list contents.
     */
    private ArrayList<String> downloadVideoList;      // download keys (video id and language)
    private final Handler handler;
    /**
     * Read twice: at bind time to show or hide the remove button, and at click time to decide
     * whether a remove tap reaches the handler.
     */
    private boolean editMode;

    public DownloadVideoListAdapter(Context context, ArrayList<String> downloadVideoList, Handler handler) {
        super();
        this.context = context;
        this.downloadVideoList = downloadVideoList;
        this.handler = handler;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // A null result means the key could not be split, and the row is left unbound.
        Pair<String, String> key = DownloadKey.Companion.destruct(downloadVideoList.get(position));
        if (key != null) {
            Video video = Videos.Companion.getInstance().get(key.getFirst());
            if (video != null) {
                holder.bind(video, key.getSecond(), handler);
            }
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.download_video_card, parent, false);
        return new Holder(view);
    }

    @Override
    public int getItemCount() {
        return downloadVideoList.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the key string's hash, so equal keys always get equal ids.
        return downloadVideoList.get(position).hashCode();
    }

    public final ArrayList<String> getDownloadVideoList() {
        return downloadVideoList;
    }

    public final void setDownloadVideoList(ArrayList<String> downloadVideoList) {
        this.downloadVideoList = downloadVideoList;
    }

    public final boolean getEditMode() {
        return editMode;
    }

    /**
     * Rows already on screen keep their old button visibility until rebound, but their remove
     * listeners read the new value at once.
     */
    public final void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public final Handler getHandler() {
        return handler;
    }

    public static final class Companion {
        private Companion() {}
    }

    public interface Handler {
        void onClick(Video video, String lang);
        void onRemove(Video video, String lang);
    }

    public final class Holder extends RecyclerView.ViewHolder {

        private final ImageButton removeButton;
        private final TextView videoTitle;
        private final TextView videoInfo;
        private final TextView episodeInfo;

        public Holder(View itemView) {
            super(itemView);
            removeButton = (ImageButton) itemView.findViewById(R.id.removeButton);
            videoTitle = (TextView) itemView.findViewById(R.id.videoTitle);
            videoInfo = (TextView) itemView.findViewById(R.id.videoInfo);
            episodeInfo = (TextView) itemView.findViewById(R.id.episodeInfo);
        }

        @SuppressLint("ClickableViewAccessibility")
        public final void bind(Video video, String language, Handler handler) {
            if (removeButton != null) {
                removeButton.setVisibility(getEditMode() ? View.VISIBLE : View.GONE);
            }
            if (videoInfo != null) {
                videoInfo.setVisibility(View.VISIBLE);
            }
            if (videoInfo != null) {
                // The string key is the season key plus a suffix: a season key "s1" is looked up
                // as "s1_title_short".
                videoInfo.setText(I18N.Companion.getStrings().get(video.getSeasonKey() + "_title_short"));
            }
            if (videoTitle != null) {
                videoTitle.setText(video.getTitle(false));
            }
            if (episodeInfo != null) {
                // The format string takes two arguments: the episode text and the localized name
                // found by using the language code as a string key.
                episodeInfo.setText(String.format(I18N.Companion.getStrings().get("downloader_episode_info"),
                        video.getEpisodeText(), I18N.Companion.getStrings().get(language)));
            }
            if (removeButton != null) {
                // Checking editMode again here means a button still showing after edit mode is
                // turned off does nothing.
                removeButton.setOnClickListener(view -> {
                    if (getEditMode()) {
                        handler.onRemove(video, language);
                    }
                });
            }
            itemView.setOnClickListener(view -> handler.onClick(video, language));
            // The touch listener only plays the highlight animation; it returns false, so the tap
            // still reaches the click listener set above.
            itemView.setOnTouchListener((view, event) -> highlightOnTouch(view, event));
        }

        /** The row click: passes the video and its language to the handler. */
        public static void notifyClick(Handler handler, Video video, String language, View view) {
            handler.onClick(video, language);
        }

        /**
         * DOWN starts the highlight, and UP, MOVE or CANCEL start the unhighlight. Returning false
         * leaves the event unconsumed, so normal click handling still runs.
         */
        public static boolean highlightOnTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.startAnimation(PoliApp.Companion.getInstance().getHighlightAnim());
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_MOVE
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                view.startAnimation(PoliApp.Companion.getInstance().getUnhighlightAnim());
            }
            return false;
        }
    }
}

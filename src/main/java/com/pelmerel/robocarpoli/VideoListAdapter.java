/*
 * RecyclerView adapter that shows videos from a list of string keys, resolving each key through
 * the shared Videos instance at bind time. Each bound card fills in the title and an info line
 * built from the I18N video_info format. Taps go through PurchaseClickListener kind 4 to
 * bindClick, which calls the handler given to the constructor, and presses go through
 * TouchDispatcher kind 1 to highlightTouch.
 */
package com.pelmerel.robocarpoli;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelmerel.roilab.assets.I18N;
import com.pelmerel.roilab.assets.Video;
import com.pelmerel.roilab.assets.Videos;

import java.util.ArrayList;
import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.Holder> {
    private final Context context;
    /**
     * Holds keys into Videos, not Video objects, and list index i is adapter position i.
     */
    private ArrayList<String> videoList;
    private final Function1<Video, Unit> clickHandler;

    @Override
    public void onBindViewHolder(final Holder holder, final int position) {
        // A key with no entry in Videos clears the recycled holder, so it shows and opens nothing
        // of the video it showed before.
        final Video video = Videos.Companion.getInstance().get(getVideoList().get(position));
        if (video != null)
            holder.bind(video);
        else {
            holder.videoTitle.setText(null);
            holder.videoInfo.setText(null);
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public Holder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself; passing the
        // parent still applies the layout's params.
        final View item = LayoutInflater.from(this.context)
                .inflate(R.layout.video_card, parent, false);
        return new Holder(item);
    }

    public VideoListAdapter(final Context context, final ArrayList<String> videoList, final Function1<Video, Unit> clickHandler) {
        this.context = context;
        this.videoList = videoList;
        this.clickHandler = clickHandler;
    }

    @Override
    public int getItemCount() {
        // The count follows whatever list is current, so it changes as soon as setVideoList swaps
        // the list and the RecyclerView asks again.
        return getVideoList().size();
    }

    @Override
    public long getItemId(final int position) {
        // The id is the key's String hashCode widened to long, so the same key keeps its id across
        // list changes, and keys with equal hash codes get equal ids.
        return getVideoList().get(position).hashCode();
    }

    public final ArrayList<String> getVideoList() {
        return this.videoList;
    }

    /**
     * Swaps the backing list without calling any notify method, so the caller has to notify the
     * adapter for the change to show.
     */
    public final void setVideoList(final ArrayList<String> value) {
        this.videoList = value;
    }

    public final Function1<Video, Unit> getClickHandler() {
        return this.clickHandler;
    }
    
    /**
     * Each card's two text views are looked up once when the holder is created; bind null-checks
     * them before use.
     */
    public final class Holder extends RecyclerView.ViewHolder {
        private final TextView videoTitle;
        private final TextView videoInfo;

        public Holder(final View itemView) {
            super(itemView);
            this.videoTitle = (TextView) itemView.findViewById(R.id.videoTitle);
            this.videoInfo = (TextView) itemView.findViewById(R.id.videoInfo);
        }

        @SuppressLint("ClickableViewAccessibility")
        public final void bind(final Video video) {
            TextView info = this.videoInfo;
            if (info != null) {
                // Visibility 0 is View.VISIBLE, and it is set on every bind so the info line shows
                // whatever state the recycled view was left in.
                info.setVisibility(0);
            }

            info = this.videoInfo;
            if (info != null) {
                final String format = I18N.Companion.getStrings().get("video_info");
                // For example, a season key s1 reads s1_title_short from the strings, and if the
                // format were "%s · %s" with episode text "Ep 3", the line would be that short
                // title, a dot, and "Ep 3".
                final Object[] args = new Object[]{I18N.Companion.getStrings().get(video.getSeasonKey() + "_title_short"), video.getEpisodeText()};
                // The copied two-element array fills the format's placeholders in order; a null
                // format string makes String.format throw.
                info.setText(String.format(format, Arrays.copyOf(args, args.length)));
            }

            final TextView title = this.videoTitle;
            if (title != null) {
                title.setText(video.getTitle(false));
            }

            // Kind 4 falls to PurchaseClickListener's default branch, which calls bindClick with
            // this adapter and the video. A new listener on each bind replaces the one left from
            // the card's previous video.
            this.itemView.setOnClickListener(new PurchaseClickListener(VideoListAdapter.this, 4, video));
            // Kind 1 falls to TouchDispatcher's default branch, highlightTouch.
            this.itemView.setOnTouchListener(new TouchDispatcher(1));
        }

        /**
         * Static entry point used by PurchaseClickListener; the clicked view is not used.
         */
        public static final void bindClick(VideoListAdapter adapter, Video video, View view) {
            adapter.getClickHandler().invoke(video);
        }

        // Plays the highlight animation on press and the unhighlight one on release, move or cancel.
        public static final boolean highlightTouch(View view, MotionEvent event) {
            // 0 is MotionEvent.ACTION_DOWN, and 1, 2 and 3 are ACTION_UP, ACTION_MOVE and
            // ACTION_CANCEL. The action is not masked, so pointer events carrying an index match
            // neither branch.
            if (event.getAction() == 0) {
                view.startAnimation(PoliApp.Companion.getInstance().getHighlightAnim());
            } else if (event.getAction() == 1 || event.getAction() == 2 || event.getAction() == 3) {
                view.startAnimation(PoliApp.Companion.getInstance().getUnhighlightAnim());
            }

            // Returning false leaves the touch unconsumed, so the view still handles it and the
            // click listener set in bind can fire.
            return false;
        }
    }
}

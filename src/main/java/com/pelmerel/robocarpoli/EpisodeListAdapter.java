/*
 * Lists episodes by video id and draws a card for each one. The card shows a title, a Glide-loaded
 * thumbnail, an optional description, at most one status label and a playback progress bar. The
 * row whose id equals currentVideoId is drawn as the current one, with a different background, an
 * indicator and no click listener. Every other row passes its Video to clickHandler when tapped.
 * Progress comes from the Played store, keyed by the video id and PoliApp's video language. During
 * binding, Played entries whose download no longer exists are cleared.
 */
package com.pelmerel.robocarpoli;

import binding.TextBinder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelmerel.roilab.assets.DownloadKey;
import com.pelmerel.roilab.assets.I18N;
import com.pelmerel.roilab.assets.Played;
import com.pelmerel.roilab.assets.PlayedItem;
import com.pelmerel.roilab.assets.Video;
import com.pelmerel.roilab.assets.Videos;

import java.util.ArrayList;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.Holder> {
    private final Context context;
    private final ArrayList<String> videoList;              // video id
    private final boolean showStory;
    /**
     * Compared with Objects.equals in onBindViewHolder, so a null value is handled without an
     * exception.
     */
    private String currentVideoId;
    /**
     * Invoked on every bind, so download labels follow the language in effect at that moment; a
     * null result falls back to "en".
     */
    private final Function0<String> currentLanguage;
    private final Function1<Video, Unit> clickHandler;

    public static final Companion Companion = new Companion();
    public static final String TAG = "EpisodeListAdapter";

    public EpisodeListAdapter(Context context, ArrayList<String> videoList, String currentVideoId, boolean showStory,
            Function0<String> currentLanguage, Function1<Video, Unit> clickHandler) {
        super();
        this.context = context;
        this.videoList = videoList;
        this.currentVideoId = currentVideoId;
        this.showStory = showStory;
        this.currentLanguage = currentLanguage;
        this.clickHandler = clickHandler;
    }

    public final Function1<Video, Unit> getClickHandler() {
        return clickHandler;
    }

    public final Function0<String> getCurrentLanguage() {
        return currentLanguage;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Video video = Videos.Companion.getInstance().get(videoList.get(position));
        if (video != null) {
            // canBePlayed is false only for the row matching currentVideoId.
            holder.bind(video, !Objects.equals(video.getId(), currentVideoId));
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.episode_card, parent, false);
        return new Holder(view);
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    @Override
    public long getItemId(int position) {
        return videoList.get(position).hashCode();
    }

    public static final class Companion {
        private Companion() {}
    }

    public final class Holder extends RecyclerView.ViewHolder {
        private final CardView videoCard;
        private final TextView videoTitle;
        private final ImageView videoImage;
        private final TextView videoStory;
        private final LinearLayout stackContainer;
        private final TextView currentIndicator;
        private final ProgressBar playbackProgress;

        public Holder(View itemView) {
            super(itemView);
            videoCard = (CardView) itemView.findViewById(R.id.simpleVideoCard);
            videoTitle = (TextView) itemView.findViewById(R.id.videoTitle);
            videoImage = (ImageView) itemView.findViewById(R.id.videoImage);
            videoStory = (TextView) itemView.findViewById(R.id.videoStory);
            stackContainer = (LinearLayout) itemView.findViewById(R.id.stackContainer);
            currentIndicator = (TextView) itemView.findViewById(R.id.currentIndicator);
            playbackProgress = (ProgressBar) itemView.findViewById(R.id.playbackProgress);
        }

        public final void bind(Video video, boolean canBePlayed) {
            if (stackContainer != null) {
                // Holders are recycled, so the labels added by the previous bind are removed
                // first; without this, labels would pile up in the container.
                stackContainer.removeAllViews();
            }
            if (videoTitle != null) {
                videoTitle.setText(video.getTitle(true));
            }
            if (videoImage != null) {
                GlideApp.with(context).load(video.getThumbnail()).into(videoImage);
            }
            if (showStory) {
                if (videoStory != null) {
                    videoStory.setVisibility(View.VISIBLE);
                }
                if (videoStory != null) {
                    videoStory.setText(video.getDesc());
                }
            } else {
                if (videoStory != null) {
                    videoStory.setVisibility(View.GONE);
                }
            }

            String lang = getCurrentLanguage().invoke();
            if (video.isDownloaded(lang == null ? "en" : lang)) {
                // A downloaded video always gets the blue label, and its purchase state is not
                // checked, so each row shows at most one label.
                TextView label = createLabel(Color.BLUE);
                TextBinder.bindText(I18N.Companion, "downloaded_video_tag", label);
                if (stackContainer != null) {
                    stackContainer.addView(label);
                }
            } else {
                // Purchase states other than FREE and PURCHASED add no label.
                switch (video.getPurchaseInfo()) {
                    case FREE: {
                        TextView label = createLabel(Color.RED);
                        TextBinder.bindText(I18N.Companion, "free_video_tag", label);
                        if (stackContainer != null) {
                            stackContainer.addView(label);
                        }
                        break;
                    }
                    case PURCHASED: {
                        TextView label = createLabel(Color.BLACK);
                        TextBinder.bindText(I18N.Companion, "purchased_video_tag", label);
                        if (stackContainer != null) {
                            stackContainer.addView(label);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            if (canBePlayed) {
                if (videoCard != null) {
                    videoCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardBackground));
                }
                // The non-playable branch clears the listener, so a recycled holder keeps none.
                itemView.setOnClickListener(view -> getClickHandler().invoke(video));
                if (currentIndicator != null) {
                    currentIndicator.setVisibility(View.INVISIBLE);
                }
            } else {
                if (videoCard != null) {
                    videoCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.currentCardBackground));
                }
                itemView.setOnClickListener(null);
                if (playbackProgress != null) {
                    // The played-progress section below still runs for the current row and can
                    // make this bar visible again.
                    playbackProgress.setVisibility(View.GONE);
                }
                if (currentIndicator != null) {
                    currentIndicator.setVisibility(View.VISIBLE);
                }
                if (currentIndicator != null) {
                    TextBinder.bindText(I18N.Companion, "current_video", currentIndicator);
                }
            }
            // Progress is keyed by PoliApp's video language, not by the currentLanguage supplier
            // that is used for the download label. If it is null, the bar is simply hidden.
            String videoLanguage = PoliApp.Companion.getVideoLanguage();
            if (videoLanguage != null) {
                PlayedItem item = Played.Companion.getInstance().get(DownloadKey.Companion.make(video.getId(), videoLanguage));
                if (item != null) {
                    // If the played entry's download no longer exists, the entry is cleared and no
                    // progress is shown.
                    if (Video.Companion.isDownloaded(item.getDownloadKey())) {
                        // Requiring 0 < playedTime <= duration also makes duration positive, so
                        // the division below cannot divide by zero.
                        if (item.getPlayedTime() > 0L && item.getPlayedTime() <= item.getDuration()) {
                            // Percent is truncated toward zero. For example, 90 of 600 gives 0.15
                            // × 100 = 15, while 5 of 600 gives 0.83, which becomes 0 and leaves
                            // the bar hidden.
                            int progress = (int) ((double) item.getPlayedTime() / item.getDuration() * 100);
                            if (progress > 0) {
                                if (playbackProgress != null) {
                                    playbackProgress.setProgress(progress);
                                }
                                if (playbackProgress != null) {
                                    playbackProgress.setVisibility(View.VISIBLE);
                                }
                                // Returning here skips the final hide, which is the only path that
                                // leaves the bar visible.
                                return;
                            }
                        }
                    } else {
                        Played.Companion.clear(item.getDownloadKey(), true, false);
                    }
                }
            }
            // Reached when there is no language, no played entry, no download, or a zero or
            // out-of-range percent.
            if (playbackProgress != null) {
                playbackProgress.setVisibility(View.GONE);
            }
        }

        /** The row click: passes the video to the adapter's click handler. */
        public static void notifyItemClick(EpisodeListAdapter adapter, Video video, View view) {
            adapter.getClickHandler().invoke(video);
        }

        private TextView createLabel(int color) {
            // The label uses white text on the marker drawable. That drawable is tinted with the
            // given color for both the enabled and the disabled state, so the color does not
            // change with state.
            TextView label = new TextView(context);
            label.setBackgroundResource(R.drawable.video_marker);
            label.setTextColor(context.getResources().getColor(android.R.color.white, null));
            int[][] states = new int[][]{{-android.R.attr.state_enabled},
                                         {android.R.attr.state_enabled}};
            int[] colors = new int[]{color, color};
            ColorStateList myList = new ColorStateList(states, colors);
            ViewCompat.setBackgroundTintList(label, myList);
            // setPadding takes pixels and setTextSize(float) takes scaled pixels, so the padding
            // does not scale with density but the text does.
            label.setPadding(10, 10, 10, 10);
            label.setTextSize(15.0F);
            return label;
        }
    }
}

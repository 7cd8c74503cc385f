/*
 * Opens season sheets the way a user does, by tapping a card on the front page. It then checks the
 * sheet's texts, language list and warning, its looping muted preview, its episode rows with tags
 * and progress, binge-watching, and the one-second guard on episode taps. Downloads, purchases and
 * playback history are planted in app-wide stores before a sheet opens, and tearDown empties them,
 * the video language and the playlist, so no test sees another's state. Its static helpers are
 * shared with SearchTest and ShopTest.
 */
package com.pelmerel.robocarpoli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.pelmerel.roilab.assets.AssetState;
import com.pelmerel.roilab.assets.DownloadKey;
import com.pelmerel.roilab.assets.PlayList;
import com.pelmerel.roilab.assets.Played;
import com.pelmerel.roilab.assets.Purchased;
import com.pelmerel.roilab.assets.Season;
import com.pelmerel.roilab.assets.Shop;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SeasonSheetTest {
    private ActivityController<MainActivity> controller;

    @BeforeClass
    public static void server() {
        StandIn.start();
    }

    @Before
    public void launch() {
        controller = StandIn.launch();
    }

    @After
    public void tearDown() {
        PoliApp.Companion.getDownloads().clear();
        // Drops the language chosen in choosingTheVideoLanguageSetsItAppWide so later tests start
        // from the default.
        PoliApp.Companion.setVideoLanguage(null);
        PlayList.clear();
        Purchased.Companion.clearData();
        StandIn.reset();
    }

    static void idle() {
        // Runs everything already due on the main looper without moving its clock, so delayed
        // posts stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the season's card on the front page, as a user does, and returns its sheet. */
    static SeasonDetailsFragment openSeason(MainActivity activity, String key) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Waits until the front page shows more than one card, that is, until the seasons have
        // loaded.
        StandIn.await(() -> list.getChildCount() > 1);
        // Moves the main looper clock two seconds ahead so tasks delayed during start-up have run
        // before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View card = row(list, i);
            TextView title = card.findViewById(R.id.seasonTitle);
            // Cards are matched by their shown title, and rows without a seasonTitle view are
            // skipped; if no card matches, nothing is tapped and the lookup below returns null.
            if (title != null && title.getText().toString().equals(Season.getTitle(key))) {
                card.performClick();
                idle();
                break;
            }
        }
        return (SeasonDetailsFragment) activity.getSupportFragmentManager().findFragmentByTag("SeasonDetails");
    }

    static View row(RecyclerView list, int position) {
        // Scrolls first because findViewHolderForAdapterPosition gives null for a position that is
        // not laid out, and reading itemView would then throw.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String tag(View episode) {
        LinearLayout tags = episode.findViewById(R.id.stackContainer);
        // Only the first tag in the stack is read; an empty stack reads as "".
        return tags.getChildCount() == 0 ? "" : ((TextView) tags.getChildAt(0)).getText().toString();
    }

    /** A finished download of the episode, as the download manager reports it. */
    static void downloaded(String videoKey, String language) {
        // The same DownloadKey.make(videoKey, language) value is the request id, the request data
        // and the key in PoliApp's downloads map.
        String key = DownloadKey.make(videoKey, language);
        DownloadRequest request = new DownloadRequest.Builder(key, Uri.parse(StandIn.start() + "/hls/" + videoKey + "/" + language + "/index.m3u8"))
                .setData(key.getBytes(StandardCharsets.UTF_8)).build();
        // An entry in STATE_COMPLETED in that map is enough for the sheet to tag the episode
        // Downloaded, as the tests below show.
        PoliApp.Companion.getDownloads().put(key, new Download(request, Download.STATE_COMPLETED, 0, 0, 1000, 0, 0));
    }

    static VideoDetailsFragment videoSheet(MainActivity activity) {
        return (VideoDetailsFragment) activity.getSupportFragmentManager().findFragmentByTag("VideoDetails");
    }

    /** The host's part: its media player knows the raw clip, its renderer gives the view a surface. */
    static MediaPlayer startPreview(SeasonDetailsFragment sheet) {
        // Registers the raw clip named after the season key with ShadowMediaPlayer, 2000 ms long
        // with no preparation delay, so the app's player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(
                "android.resource://com.pelmerel.robocarpoli/raw/" + sheet.getSeasonKey())), new ShadowMediaPlayer.MediaInfo(2000, 0));
        TextureView preview = sheet.requireDialog().findViewById(R.id.detailsVideo);
        // Robolectric gives no real surface, so the listener is called by hand with a 360×200
        // texture to start the preview.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 360, 200);
        idle();
        assertEquals(1f, preview.getAlpha(), 0f);
        return sheet.getMediaPlayer$robocarpoli();
    }

    @Test
    public void showsTheSeasonWithItsPreviewAndEpisodes() {
        SeasonDetailsFragment sheet = openSeason(controller.get(), "season1");
        Dialog dialog = sheet.requireDialog();
        assertEquals(Season.getTitle("season1"), text(dialog, R.id.detailsTitle));
        assertEquals(Season.getDescription("season1"), text(dialog, R.id.detailsDesc));
        assertEquals("Korean, English", text(dialog, R.id.languages));
        assertEquals(View.GONE, dialog.findViewById(R.id.languageWarning).getVisibility());

        MediaPlayer preview = startPreview(sheet);
        assertTrue(preview.isPlaying());
        assertTrue(preview.isLooping());
        // A left volume of 0 means the preview plays muted.
        assertEquals(0f, shadowOf(preview).getLeftVolume(), 0f);

        RecyclerView episodes = dialog.findViewById(R.id.episodesListView);
        // Season 1 lists three episodes; the first is tagged Free and the third has no tag.
        assertEquals(3, episodes.getAdapter().getItemCount());
        assertEquals("Free", tag(row(episodes, 0)));
        assertEquals("", tag(row(episodes, 2)));
    }

    @Test
    public void warnsWhenTheSeasonLacksTheLanguage() {
        Dialog dialog = openSeason(controller.get(), "traffic_safety").requireDialog();
        assertEquals("Korean", text(dialog, R.id.languages));
        assertEquals("This season is not available in your language.", text(dialog, R.id.languageWarning));
    }

    @Test
    public void tagsPurchasedAndDownloadedEpisodesAndBingeWatchesThem() {
        StandIn.await(() -> Shop.getState() == AssetState.UPDATED);
        Purchased.add("season2_pass", "token");
        downloaded("season2_ep01", "en");
        downloaded("season2_ep03", "en");
        // Records 30,000 ms watched out of 120,000 ms for the English ep01 download, which the row
        // shows as 30,000 / 120,000 = 25% progress.
        Played.Companion.update(DownloadKey.make("season2_ep01", "en"), 30_000L, 120_000L, true, true);
        Dialog dialog = openSeason(controller.get(), "season2").requireDialog();
        RecyclerView episodes = dialog.findViewById(R.id.episodesListView);
        View first = row(episodes, 0);
        assertEquals("Downloaded", tag(first));
        assertEquals(25, ((ProgressBar) first.findViewById(R.id.playbackProgress)).getProgress());
        assertEquals(View.VISIBLE, first.findViewById(R.id.playbackProgress).getVisibility());
        // Episode 2 is only purchased, so it gets Purchased; episode 1 is both purchased and
        // downloaded and shows Downloaded.
        assertEquals("Purchased", tag(row(episodes, 1)));

        View binge = dialog.findViewById(R.id.bingeWatchingLayout);
        assertEquals(View.VISIBLE, binge.getVisibility());
        // Binge-watching starts with episode 1 and queues episode 3, the other downloaded one,
        // next, passing over episode 2.
        binge.performClick();
        idle();
        assertTrue(PlayList.isPlaying());
        assertEquals("season2_ep03", PlayList.Companion.getNextVideo());
        assertEquals("season2_ep01", videoSheet(controller.get()).getVideoKey());
    }

    @Test
    public void choosingTheVideoLanguageSetsItAppWide() {
        downloaded("season1_ep01", "en");
        Dialog dialog = openSeason(controller.get(), "season1").requireDialog();
        RecyclerView episodes = dialog.findViewById(R.id.episodesListView);
        assertEquals("Downloaded", tag(row(episodes, 0)));
        Spinner languages = dialog.findViewById(R.id.languageSelector);
        // Only an English download exists, and the spinner shows English before any choice is
        // made.
        assertEquals("English", languages.getSelectedItem());
        // Position 0 is Korean, and choosing it sets PoliApp's video language to "ko".
        languages.setSelection(0);
        idle();
        assertEquals("ko", PoliApp.Companion.getVideoLanguage());
        // With no Korean download, episode 1 falls back to Free and binge-watching is hidden.
        assertEquals("Free", tag(row(episodes, 0)));
        assertEquals(View.GONE, dialog.findViewById(R.id.bingeWatchingLayout).getVisibility());
    }

    @Test
    public void episodeTapOpensItsVideoSheetAtMostOnceASecond() {
        MainActivity activity = controller.get();
        SeasonDetailsFragment sheet = openSeason(activity, "season1");
        MediaPlayer preview = startPreview(sheet);
        RecyclerView episodes = sheet.requireDialog().findViewById(R.id.episodesListView);
        row(episodes, 0).performClick();
        idle();
        assertEquals("season1_ep01", videoSheet(activity).getVideoKey());
        // Opening an episode pauses the preview; closing its sheet resumes it.
        assertFalse(preview.isPlaying());
        videoSheet(activity).requireDialog().findViewById(R.id.videoDetailsClose).performClick();
        idle();
        assertNull(videoSheet(activity));
        assertTrue(preview.isPlaying());

        // A tap right after the first opens nothing, since idle() has not moved the clock a second
        // past the first tap.
        row(episodes, 1).performClick();
        idle();
        assertNull(videoSheet(activity));
        // After one second of looper time the same tap goes through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row(episodes, 1).performClick();
        idle();
        assertEquals("season1_ep02", videoSheet(activity).getVideoKey());
    }
}

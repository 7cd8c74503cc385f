package com.pelmerel.robocarpoli;

import static com.pelmerel.robocarpoli.SeasonSheetTest.idle;
import static com.pelmerel.robocarpoli.SeasonSheetTest.openSeason;
import static com.pelmerel.robocarpoli.SeasonSheetTest.row;
import static com.pelmerel.robocarpoli.SeasonSheetTest.text;
import static com.pelmerel.robocarpoli.SeasonSheetTest.videoSheet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.pelmerel.roilab.assets.I18N;
import com.pelmerel.roilab.assets.Video;
import com.pelmerel.roilab.assets.Videos;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VideoSheetTest {
    /**
     * Holds this test's MainActivity; it is launched fresh before each test and destroyed by
     * StandIn.reset.
     */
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
        // The video language is kept on PoliApp's companion, not the activity, so a language
        // chosen in one test would carry into the next without this.
        PoliApp.Companion.setVideoLanguage(null);
        StandIn.reset();
    }

    /** Opens the season's sheet from the front page and taps the episode in it. */
    private VideoDetailsFragment openEpisode(String season, int position) {
        // position is the index of the row tapped in the season sheet's episode list.
        SeasonDetailsFragment sheet = openSeason(controller.get(), season);
        row(sheet.requireDialog().findViewById(R.id.episodesListView), position).performClick();
        idle();
        return videoSheet(controller.get());
    }

    private static Video video(String key) {
        // Reads expected values from the catalog, so assertions don't depend on its wording.
        return Videos.Companion.getInstance().getVideo(key);
    }

    /** The activity the host starts for the intent the app sent. */
    private MainActivity follow() {
        // Robolectric records started activities without running them. The recorded intent is
        // launched as a new MainActivity, and launch tracks it so reset ends it too.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity next = StandIn.launch(intent).get();
        idle();
        return next;
    }

    @Test
    public void showsTheEpisodeWithKeywordsRelatedEpisodesAndProducts() {
        Dialog dialog = openEpisode("season1", 0).requireDialog();
        assertEquals(video("season1_ep01").getTitle(true), text(dialog, R.id.videoDetailsTitle));
        assertEquals(video("season1_ep01").getDesc(), text(dialog, R.id.videoDetailsDesc));
        ChipGroup keywords = dialog.findViewById(R.id.videoDetailsKeywords);
        assertEquals(2, keywords.getChildCount());
        assertEquals(I18N.Companion.getStrings().get("kw_friends"), ((Chip) keywords.getChildAt(0)).getText().toString());
        assertEquals("Free episode", text(dialog, R.id.videoInfoText));
        assertEquals("English", ((Spinner) dialog.findViewById(R.id.languageSelector)).getSelectedItem());

        RecyclerView episodes = dialog.findViewById(R.id.relatedVideos);
        // The related list holds three episodes, and only the row of the shown episode has a
        // visible indicator.
        assertEquals(3, episodes.getAdapter().getItemCount());
        TextView current = row(episodes, 0).findViewById(R.id.currentIndicator);
        assertEquals(View.VISIBLE, current.getVisibility());
        assertEquals("Now playing", current.getText().toString());
        assertEquals(View.INVISIBLE, row(episodes, 1).findViewById(R.id.currentIndicator).getVisibility());
        // The current row, bound to a holder that showed another episode, opens nothing.
        EpisodeListAdapter.Holder reused = (EpisodeListAdapter.Holder) episodes.findViewHolderForAdapterPosition(1);
        ((EpisodeListAdapter) episodes.getAdapter()).onBindViewHolder(reused, 0);
        // The click must act on the episode bound last, not the one the holder showed first, so
        // the sheet still shows season1_ep01.
        reused.itemView.performClick();
        idle();
        assertEquals("season1_ep01", videoSheet(controller.get()).getVideoKey());
        assertEquals(1, ((RecyclerView) dialog.findViewById(R.id.relatedProducts)).getAdapter().getItemCount());
    }

    @Test
    public void keywordChipSearchesForItInMainActivity() {
        ChipGroup keywords = openEpisode("season1", 0).requireDialog().findViewById(R.id.videoDetailsKeywords);
        // The second chip is used, and its text must come back as the query of the search page.
        String keyword = ((Chip) keywords.getChildAt(1)).getText().toString();
        keywords.getChildAt(1).performClick();
        MainActivity search = follow();
        // Pager page 1 is the search page of the relaunched activity.
        assertEquals(1, ((ViewPager) search.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(keyword, ((SearchView) search.findViewById(R.id.searchView)).getQuery().toString());
    }

    @Test
    public void lockedEpisodeLeadsToItsProductInTheShop() {
        Dialog dialog = openEpisode("season1", 2).requireDialog();
        // The third episode of season one is locked.
        assertEquals("Purchase needed", text(dialog, R.id.videoInfoText));
        dialog.findViewById(R.id.videoInfoOverlay).performClick();
        idle();
        // Tapping the overlay closes the sheet before the shop opens.
        assertNull(videoSheet(controller.get()));
        MainActivity shop = follow();
        assertEquals("example-video://shop/all_pass", shop.getIntent().getDataString());
        // The shop link's data string leads to pager page 3 in the relaunched activity.
        assertEquals(3, ((ViewPager) shop.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void anotherEpisodeOrLanguageReplacesTheShownOne() {
        Dialog dialog = openEpisode("season1", 0).requireDialog();
        // The same dialog object is read after the tap, so the sheet is refilled in place rather
        // than reopened.
        row(dialog.findViewById(R.id.relatedVideos), 1).performClick();
        idle();
        assertEquals(video("season1_ep02").getTitle(true), text(dialog, R.id.videoDetailsTitle));

        // Opening another episode from outside the sheet also reuses the dialog that is already
        // showing.
        VideoDetails.Companion.open(controller.get(), "season2_ep01", "en", null);
        idle();
        assertEquals(video("season2_ep01").getTitle(true), text(dialog, R.id.videoDetailsTitle));

        ((Spinner) dialog.findViewById(R.id.languageSelector)).setSelection(0);
        idle();
        assertEquals("ko", PoliApp.Companion.getVideoLanguage());
        assertEquals("ko", videoSheet(controller.get()).getLanguage());
    }
}

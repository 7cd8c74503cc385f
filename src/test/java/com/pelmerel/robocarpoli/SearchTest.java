/*
 * Exercises the search screen end to end. It opens the screen from the toolbar action, types
 * queries into the SearchView, switches between the keyword and full-text tabs, and reads the
 * result rows, the no-result text and the hint. It reuses SeasonSheetTest's idle, row and
 * videoSheet helpers and checks that tapping a result opens the video sheet for its key.
 */
package com.pelmerel.robocarpoli;

import static com.pelmerel.robocarpoli.SeasonSheetTest.idle;
import static com.pelmerel.robocarpoli.SeasonSheetTest.row;
import static com.pelmerel.robocarpoli.SeasonSheetTest.videoSheet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.pelmerel.roilab.assets.I18N;
import com.pelmerel.roilab.assets.Videos;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @BeforeClass
    public static void server() {
        StandIn.start();
    }

    @After
    public void tearDown() {
        StandIn.reset();
    }

    /** The titles of the result rows, top to bottom. */
    static List<String> titles(RecyclerView list) {
        List<String> found = new ArrayList<>();
        // Goes through row(), which scrolls to each position first, so rows beyond the screen are
        // bound and can be read.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            found.add(((TextView) row(list, i).findViewById(R.id.videoTitle)).getText().toString());
        }
        return found;
    }

    @Test
    public void searchesKeywordsOrFullTextInSeasonAndEpisodeOrderAndOpensAResult() {
        MainActivity activity = StandIn.launch().get();
        // The server's tables add episode 4 of season 2 to the bundled ones.
        StandIn.await(() -> Videos.Companion.getInstance().get("season2_ep04") != null
                && !I18N.getStrings().get("season2_4_title").equals("season2_4_title"));
        activity.findViewById(R.id.action_search).performClick();
        idle();
        SearchView search = activity.findViewById(R.id.searchView);
        TabLayout tabs = activity.findViewById(R.id.tabSearchType);
        RecyclerView list = activity.findViewById(R.id.searchListView);
        TextView noResult = activity.findViewById(R.id.noSearchResult);
        View hint = activity.findViewById(R.id.textMoreHint);
        assertEquals(List.of("Keywords", "Full text"), List.of(tabs.getTabAt(0).getText().toString(), tabs.getTabAt(1).getText().toString()));

        // Keywords look at keywords and titles only; no title says "road".
        search.setQuery(" road ", true);
        idle();
        assertEquals(View.VISIBLE, noResult.getVisibility());
        assertEquals("No results for \"road\".", noResult.getText().toString());
        assertEquals(View.GONE, hint.getVisibility());
        assertEquals(0, list.getAdapter().getItemCount());

        // Switching to full text reruns the same query without submitting it again, and three
        // titles match in season and episode order.
        tabs.getTabAt(1).view.performClick();
        idle();
        assertEquals(View.GONE, noResult.getVisibility());
        assertEquals(List.of("Snow Storm", "The Big Rescue Team", "Look Both Ways"), titles(list));

        // The close button empties the query, which brings back the hint and empties the list.
        search.findViewById(R.id.search_close_btn).performClick();
        idle();
        assertEquals("", search.getQuery().toString());
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(0, list.getAdapter().getItemCount());

        // The keyword's text ("rescue") and a title containing it, season 1 before season 2.
        tabs.getTabAt(0).view.performClick();
        search.setQuery("rescue", true);
        idle();
        assertEquals(List.of("The First Call", "Rainy Day", "The Big Rescue", "The Big Rescue Team"), titles(list));

        // A listed key that Videos no longer holds, bound to a row that showed another video,
        // shows and opens nothing.
        ((VideoListAdapter) list.getAdapter()).getVideoList().set(3, "season9_ep01");
        list.getAdapter().notifyDataSetChanged();
        assertEquals("", ((TextView) row(list, 3).findViewById(R.id.videoTitle)).getText().toString());
        row(list, 3).performClick();
        idle();
        assertNull(videoSheet(activity));

        // Row 2, "The Big Rescue", opens the sheet for season2_ep02.
        row(list, 2).performClick();
        idle();
        assertEquals("season2_ep02", videoSheet(activity).getVideoKey());
    }
}

/*
 * Robolectric tests that start MainActivity with view intents for deep links, and with the
 * purchase action, then check which ViewPager tab is current and which season or video sheet is
 * open. open idles after each launch so that routing finishes before the checks; idle and
 * videoSheet come from SeasonSheetTest. Tab indexes run 0 for home, 1 for search, 2 for downloads
 * and 3 for the purchase action.
 */
package com.pelmerel.robocarpoli;

import static com.pelmerel.robocarpoli.SeasonSheetTest.idle;
import static com.pelmerel.robocarpoli.SeasonSheetTest.videoSheet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;


import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntentRoutesTest {
    @BeforeClass
    public static void server() {
        StandIn.start();
    }

    @After
    public void tearDown() {
        StandIn.reset();
    }

    /** Starts MainActivity for the intent, as the host does for a link or another app. */
    static MainActivity open(Intent intent) {
        MainActivity activity = StandIn.launch(intent).get();
        idle();
        return activity;
    }

    static MainActivity link(String uri) {
        return open(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    static int tab(MainActivity activity) {
        // The current ViewPager page index is how the tests tell which tab a link landed on.
        return ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem();
    }

    static SeasonDetailsFragment seasonSheet(MainActivity activity) {
        // Null when no season sheet is open, as for an unknown video.
        return (SeasonDetailsFragment) activity.getSupportFragmentManager().findFragmentByTag("SeasonDetails");
    }

    @Test
    public void deepLinksAndTheShopActionLandOnTheirTabSheetOrItem() {
        MainActivity season = link("example-video://season/season2");
        assertEquals(0, tab(season));
        assertEquals("season2", seasonSheet(season).getSeasonKey());
        assertNull(videoSheet(season));

        // A video link opens its season's sheet as well as the video's own sheet.
        MainActivity video = link("example-video://video/season1_ep02");
        assertEquals(0, tab(video));
        assertEquals("season1", seasonSheet(video).getSeasonKey());
        assertEquals("season1_ep02", videoSheet(video).getVideoKey());

        // The %20 in the link is decoded to a space, and the search finds exactly one match for
        // the query.
        MainActivity search = link("example-video://search/Snow%20Storm");
        assertEquals(1, tab(search));
        assertEquals("Snow Storm", ((SearchView) search.findViewById(R.id.searchView)).getQuery().toString());
        assertEquals(1, ((RecyclerView) search.findViewById(R.id.searchListView)).getAdapter().getItemCount());
        // A query with a percent sign, or no query at all, still opens the search tab.
        MainActivity percent = link("example-video://search/100%25");
        assertEquals("100%", ((SearchView) percent.findViewById(R.id.searchView)).getQuery().toString());
        assertEquals(1, tab(link("example-video://search")));

        assertEquals(2, tab(link("example-video://downloads")));
        // The purchase action needs no data to land on its tab.
        assertEquals(3, tab(open(new Intent(MainActivity.PURCHASE_ACTION))));
        // An unknown video still opens the app, on its home tab.
        MainActivity unknown = link("example-video://video/nothing");
        assertEquals(0, tab(unknown));
        assertNull(seasonSheet(unknown));
    }
}

package com.pelmerel.robocarpoli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelmerel.roilab.assets.NotificationCenter;
import com.pelmerel.roilab.assets.Season;
import com.pelmerel.roilab.assets.Seasons;
import com.pelmerel.roilab.assets.SortingOrder;
import com.pelmerel.roilab.assets.SortingType;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Home tab as MainActivity shows it: two columns, so the event card and all seasons fit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w900dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrontpageTest {
    /**
     * Season keys as the server names them; titlesOf turns them into displayed titles.
     */
    private static final String S1 = "season1", S2 = "season2", TS = "traffic_safety", FS = "fire_safety", SS = "songsong";

    @BeforeClass
    public static void server() {
        StandIn.start();
    }

    private static MainActivity launch() {
        return StandIn.launch().get();
    }

    @After
    public void tearDown() {
        StandIn.reset();
    }

    /** Launches the app and waits for the event, the seasons and the footer, past the double-tap guard. */
    private static RecyclerView home(MainActivity activity, int items) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Both counts must match, because the adapter can know its items before they are laid out,
        // and the tests then read views through getChildAt; six means event, four seasons and
        // footer.
        StandIn.await(() -> list.getAdapter().getItemCount() == items && list.getChildCount() == items);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return list;
    }

    private static View card(RecyclerView list, String key) {
        // Searches only laid-out children and fails with the key's name when no card shows its
        // title.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.seasonTitle);
            if (t != null && t.getText().toString().equals(Season.getTitle(key))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no card for " + key);
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Walks adapter positions and skips any position with no view holder or no season
            // title, such as the event and the footer, so the result is the season titles in
            // display order.
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            TextView t = holder == null ? null : holder.itemView.findViewById(R.id.seasonTitle);
            if (t != null) {
                titles.add(t.getText().toString());
            }
        }
        return titles;
    }

    private static List<String> titlesOf(String... keys) {
        List<String> titles = new ArrayList<>();
        for (String key : keys) titles.add(Season.getTitle(key));
        return titles;
    }

    @Test
    public void showsTheEventSeasonsAndFooterAndOpensWhatIsTapped() {
        MainActivity activity = launch();
        RecyclerView list = home(activity, 6);

        View event = list.getChildAt(0);
        assertEquals("Autumn Rescue Week", ((TextView) event.findViewById(R.id.eventTitle)).getText().toString());
        TextView desc = event.findViewById(R.id.eventDesc);
        assertEquals("New episode: The Big Rescue Team!", desc.getText().toString());
        TextView date = event.findViewById(R.id.eventDateUntil);
        assertEquals(View.VISIBLE, date.getVisibility());
        assertTrue(date.getText().toString(), date.getText().toString().matches("Until .*2099"));
        // Each colour is compared as the packed int that Color.parseColor gives for the hex
        // string.
        assertEquals(Color.parseColor("#DDEEFF"), ((CardView) event.findViewById(R.id.eventCard)).getCardBackgroundColor().getDefaultColor());
        assertEquals(Color.parseColor("#222222"), desc.getCurrentTextColor());
        assertEquals(Color.parseColor("#0044AA"), ((TextView) event.findViewById(R.id.eventTitle)).getCurrentTextColor());
        assertEquals(Color.parseColor("#666666"), date.getCurrentTextColor());

        // The traffic safety season stays first here and in every order the sort test tries.
        assertEquals(titlesOf(TS, S1, S2, SS), titles(list));
        View road = card(list, TS);
        assertEquals("2 episodes · 0 downloaded · May 2021", ((TextView) road.findViewById(R.id.seasonInfo)).getText().toString());
        assertEquals(View.VISIBLE, road.findViewById(R.id.newTag).getVisibility());
        assertEquals("NEW", ((TextView) road.findViewById(R.id.newTag)).getText().toString());
        assertEquals(View.GONE, card(list, S1).findViewById(R.id.newTag).getVisibility());

        // Position 5 is the last of the six items: the footer.
        View footer = list.getChildAt(5);
        assertEquals("Terms of Service", ((TextView) footer.findViewById(R.id.termsText)).getText().toString());
        assertEquals("Privacy Policy", ((TextView) footer.findViewById(R.id.privacyText)).getText().toString());
        assertEquals("About (1.0.97)", ((TextView) footer.findViewById(R.id.aboutText)).getText().toString());

        event.performClick();
        // The event tap starts an ACTION_VIEW activity, which Robolectric records instead of
        // launching; the recorded intent carries the event's link.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("example-video://season/season2", view.getDataString());

        card(list, S1).performClick();
        // Idling commits the season sheet so it can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SeasonDetails"));
    }

    @Test
    public void imagesLoadThroughGlideFromTheServerAndTheBundledDrawables() {
        MainActivity activity = launch();
        RecyclerView list = home(activity, 6);
        ImageView banner = list.getChildAt(0).findViewById(R.id.eventImage);
        StandIn.await(() -> banner.getDrawable() != null);
        // The stand-in server paints each placeholder in one colour made from its name.
        int rgb = java.awt.Color.HSBtoRGB(("event_autumn".hashCode() & 0xff) / 255f, 0.5f, 0.9f);
        android.graphics.Bitmap bitmap = ((BitmapDrawable) banner.getDrawable()).getBitmap();
        // The centre pixel must equal the colour worked out by the same formula as the server, as
        // an opaque ARGB int.
        assertEquals(rgb | 0xff000000, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
        // Only these three season cards are awaited for their art.
        for (String key : new String[]{TS, S1, S2}) {
            ImageView art = card(list, key).findViewById(R.id.seasonImage);
            StandIn.await(() -> art.getDrawable() != null);
        }
    }

    @Test
    public void sortMenuReordersAtOnceWithPinnedSeasonsFirst() throws Exception {
        MainActivity activity = launch();
        home(activity, 6);
        // A spin-off released between the two regular seasons tells all four orders apart.
        String seasons;
        // Reads the cached season list, adds a spin-off entry before its final bracket and writes
        // the file back. Seasons.refresh then reloads it, so home expects seven items; if the
        // trimmed text did not end in a bracket, nothing would be added and that wait would not be
        // met.
        try (java.io.InputStream in = CacheManager.getInputStream(CacheManager.Type.Seasons)) {
            seasons = new String(in.readAllBytes(), "UTF-8");
        }
        Files.write(CacheManager.Companion.cacheFile(CacheManager.Type.Seasons).toPath(), seasons.trim().replaceFirst("]$",
                ",{\"season\": \"fire_safety\", \"type\": \"spinoff\", \"release\": \"2020-01-01T00:00:00+09:00\", \"episodes\": 1, \"language\": [\"ko\"], \"pinned\": 0}]").getBytes("UTF-8"));
        Seasons.refresh();
        RecyclerView list = home(activity, 7);
        assertEquals(titlesOf(TS, S1, S2, FS, SS), titles(list));

        // Each row pairs a sort menu item id with the expected titles; ascending season order
        // comes last and puts the list back in its first order.
        Object[][] orders = {
                {R.id.sort_season_desc, titlesOf(TS, S2, S1, SS, FS)},
                {R.id.sort_release_asc, titlesOf(TS, S1, FS, S2, SS)},
                {R.id.sort_release_desc, titlesOf(TS, SS, S2, FS, S1)},
                {R.id.sort_season_asc, titlesOf(TS, S1, S2, FS, SS)}};
        for (Object[] order : orders) {
            activity.findViewById(R.id.sortButton).performClick();
            // The sort button opens a popup whose content view lists MenuItems.
            ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            shadowOf(Looper.getMainLooper()).idle();
            // The item's position is found by its id; if no item matched, it would stay -1 and the
            // click would have no view to use.
            int position = -1;
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                if (((android.view.MenuItem) menu.getAdapter().getItem(i)).getItemId() == (int) order[0]) {
                    position = i;
                }
            }
            menu.performItemClick(menu.getChildAt(position), position, position);
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after a single idle, which shows the list reorders without waiting for
            // anything else.
            assertEquals(order[1], titles(list));
        }
    }

    @Test
    public void eventSeasonAndDownloadUpdatesRebuildTheListButStringUpdatesDoNot() {
        MainActivity activity = launch();
        RecyclerView list = home(activity, 6);
        // The sort changes but only a strings update is posted, so the list must keep its old
        // order.
        Seasons.instance.sort(SortingType.ReleaseDate, SortingOrder.DESC);
        NotificationCenter.instance.post(NotificationCenter.Name.StringsUpdated, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(titlesOf(TS, S1, S2, SS), titles(list));
        for (NotificationCenter.Name name : Arrays.asList(NotificationCenter.Name.EventsUpdated,
                NotificationCenter.Name.SeasonsUpdated, NotificationCenter.Name.DownloadsUpdated)) {
            // Flips the order on each pass: from ascending the sort becomes descending, and back
            // again. The first pass expects the spin-off-free list reversed after the pinned
            // season; the next restores it.
            boolean desc = titles(list).equals(titlesOf(TS, S1, S2, SS));
            Seasons.instance.sort(SortingType.ReleaseDate, desc ? SortingOrder.DESC : SortingOrder.ASC);
            NotificationCenter.instance.post(name, null);
            shadowOf(Looper.getMainLooper()).idle();
            // The post's name is the failure message, showing which notification failed to rebuild
            // the list.
            assertEquals(name.toString(), desc ? titlesOf(TS, SS, S2, S1) : titlesOf(TS, S1, S2, SS), titles(list));
        }
    }

    @Test
    public void footerOpensTheBundledTermsAndPrivacyPages() {
        MainActivity activity = launch();
        RecyclerView list = home(activity, 6);
        View footer = list.getChildAt(5);
        footer.findViewById(R.id.termsText).performClick();
        // Both pages come from the bundled assets, in their English versions.
        assertEquals("file:///android_asset/tos_en.html", loadedPage(activity));
        footer.findViewById(R.id.privacyText).performClick();
        assertEquals("file:///android_asset/privacy_en.html", loadedPage(activity));
    }

    /** The page the newest web-view sheet loaded. */
    static String loadedPage(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // Keeps the last web-view fragment in the manager's list, which is the newest one.
        WebViewFragment sheet = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof WebViewFragment) {
                sheet = (WebViewFragment) f;
            }
        }
        assertNotNull(sheet);
        WebView page = sheet.requireDialog().findViewById(R.id.webView);
        String url = shadowOf(page).getLastLoadedUrl();
        // Dismissed at once, so the next call finds the newly opened sheet and not this one.
        sheet.dismissNow();
        return url;
    }
}

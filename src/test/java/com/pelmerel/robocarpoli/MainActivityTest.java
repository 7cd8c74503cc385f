/*
 * Exercises MainActivity's shell. It checks that the pager and the bottom navigation stay in step,
 * that the list adapters ignore update posts once the activity is destroyed, that the bundled
 * catalogue shows offline, that back asks for exit confirmation, and that the more menu opens
 * settings and about. Most tests launch through StandIn and poll with StandIn.await until the UI
 * reaches the expected state. NoNetwork is applied only to the offline test through its Config.
 * The helpers at the end press back, pick a popup menu item by id, and gather the texts of one
 * view id across a RecyclerView's attached rows.
 */
package com.pelmerel.robocarpoli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelmerel.roilab.assets.NotificationCenter;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** A device without a network from before the app starts, so the app never asks the server. */
    @Implements(ConnectivityManager.class)
    public static class NoNetwork extends ShadowConnectivityManager {
        @Implementation
        @Override
        protected Network getActiveNetwork() {
            // A null active network reads as offline, so the app shows what it has bundled.
            return null;
        }
    }

    @BeforeClass
    public static void server() {
        StandIn.start();
    }

    @After
    public void tearDown() {
        StandIn.reset();
    }

    private MainActivity launch() {
        return StandIn.launch().get();
    }

    @Test
    public void tabsFollowTheBottomNavigationBothWays() {
        MainActivity activity = launch();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        BottomNavigationView navigation = activity.findViewById(R.id.bottomNavigation);
        // Expected pager order, one page per bottom navigation item: home, search, downloads and
        // shop.
        Class<?>[] pages = {FrontpageFragment.class, SearchFragment.class, DownloadsFragment.class, ShopFragment.class};
        assertEquals(pages.length, pager.getAdapter().getCount());
        for (int i = 0; i < pages.length; i++) {
            // instantiateItem returns the fragment for each position, and isAdded shows that the
            // adapter attached it to the activity.
            Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, i);
            assertEquals(pages[i], page.getClass());
            assertTrue(page.isAdded());
        }
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.id.action_home, navigation.getSelectedItemId());

        // Navigation to pager: the shop item should move the pager to page 3 and the search item
        // to page 1.
        navigation.findViewById(R.id.action_shop).performClick();
        StandIn.await(() -> pager.getCurrentItem() == 3);
        navigation.findViewById(R.id.action_search).performClick();
        StandIn.await(() -> pager.getCurrentItem() == 1);

        // Pager to navigation: changing the page by setCurrentItem should select the matching
        // bottom item.
        pager.setCurrentItem(2);
        StandIn.await(() -> navigation.getSelectedItemId() == R.id.action_downloads);
        pager.setCurrentItem(0);
        StandIn.await(() -> navigation.getSelectedItemId() == R.id.action_home);
    }

    @Test
    public void closedPagesNoLongerRedrawOnUpdates() {
        ActivityController<MainActivity> app = StandIn.launch();
        // A one-element array, so that the anonymous observer can raise a count the test reads
        // afterwards.
        int[] redraws = {0};
        RecyclerView.AdapterDataObserver counter = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        };
        List<RecyclerView.Adapter<?>> lists = new ArrayList<>();
        // The adapters of the home, episodes and shop lists are taken while the activity is still
        // alive.
        for (int list : new int[] {R.id.recyclerView, R.id.episodesListView, R.id.shopListView}) {
            lists.add(((RecyclerView) app.get().findViewById(list)).getAdapter());
        }
        app.pause().stop().destroy();
        // The observer is registered only after destroy, so any count can only come from updates
        // posted to the closed activity.
        lists.forEach(list -> list.registerAdapterDataObserver(counter));
        // Posts each of the three update names that would redraw these lists; a count of zero
        // means none of the adapters was notified.
        for (NotificationCenter.Name name : new NotificationCenter.Name[] {NotificationCenter.Name.SeasonsUpdated,
                NotificationCenter.Name.DownloadsUpdated, NotificationCenter.Name.ShopUpdated}) {
            NotificationCenter.getInstance().post(name, null);
        }
        assertEquals(0, redraws[0]);
    }

    @Test
    @Config(shadows = NoNetwork.class, qualifiers = "w360dp-h1600dp-xhdpi")
    public void offlineHomeShowsTheBundledCatalogueAndStrings() {
        MainActivity activity = launch();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Waits until exactly one about row is bound, then reads the season rows that are attached
        // at that moment.
        StandIn.await(() -> texts(list, R.id.aboutText).size() == 1);
        // The bundled tables: the server's would say "Season 2: Town Heroes" with 4 episodes.
        assertEquals(List.of("Road Safety Special", "Season 1", "Season 2"), texts(list, R.id.seasonTitle));
        // The third row is Season 2; with the bundled data it has 3 episodes and none of them
        // downloaded.
        assertTrue(texts(list, R.id.seasonInfo).get(2).startsWith("3 episodes · 0 downloaded"));
        assertEquals(List.of("About (1.0.97)"), texts(list, R.id.aboutText));
    }

    @Test
    public void backAsksToExitAndOnlyYesFinishes() {
        MainActivity activity = launch();
        // The first back only shows the confirmation; its negative button dismisses it and leaves
        // the activity running.
        pressBack(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to exit?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StandIn.await(() -> !dialog.isShowing());
        assertFalse(activity.isFinishing());

        // A second back shows a new dialog, taken again as the latest one, and its positive button
        // finishes the activity.
        pressBack(activity);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.await(activity::isFinishing);
    }

    @Test
    public void moreMenuOpensSettingsAndAbout() {
        MainActivity activity = launch();
        chooseMore(activity, R.id.action_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Builds the started settings screen to check that it hosts SettingsFragment in
        // R.id.settings, and passes the controller to StandIn.track.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, settings).setup();
        StandIn.track(controller);
        SettingsActivity screen = controller.get();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.settings)
                instanceof SettingsActivity.SettingsFragment);

        chooseMore(activity, R.id.action_about);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
    }

    private static void pressBack(MainActivity activity) {
        // Sends a full down-and-up pair, as a real key press does, so the activity's back handling
        // runs.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Taps the front page's more button and the popup menu's item with the given id. */
    private static void chooseMore(MainActivity activity, int itemId) {
        activity.findViewById(R.id.moreButton).performClick();
        // The more button opens a popup whose content is a ListView of MenuItems. The item is
        // matched by id, so the order of the menu does not matter.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                return;
            }
        }
        // Fails the test when the popup has no item with that id.
        throw new AssertionError("no menu item " + itemId);
    }

    /**
     * Collects, in child order, the text of the given view id from each attached row that has it.
     * Rows without it are skipped, so the result can be shorter than the child count.
     */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> found = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text != null) {
                found.add(text.getText().toString());
            }
        }
        return found;
    }
}

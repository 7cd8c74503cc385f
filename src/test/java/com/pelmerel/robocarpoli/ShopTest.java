/*
 * Drives the shop tab and the parental gate that guards buying. It waits for products and prices
 * to load, reads the cards, answers the gate's multiplication quiz wrongly and rightly, and checks
 * which taps are stopped before the gate by no network, ownership or seasons already owned.
 * Further tests cover the single info card of a shop not yet ready, a deep link that scrolls to
 * its product, and a promo sheet whose quiz guards a store link. Purchases are planted in
 * Purchased and cleared in tearDown.
 */
package com.pelmerel.robocarpoli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelmerel.roilab.assets.AssetState;
import com.pelmerel.roilab.assets.I18N;
import com.pelmerel.roilab.assets.Purchased;
import com.pelmerel.roilab.assets.Seasons;
import com.pelmerel.roilab.assets.Shop;
import com.pelmerel.roilab.assets.Videos;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp-xhdpi")
public class ShopTest {
    @BeforeClass
    public static void server() {
        StandIn.start();
    }

    @After
    public void tearDown() {
        Purchased.Companion.clearData();
        StandIn.reset();
    }

    /** Starts the app, taps the shop tab and waits for the products with their prices. */
    static RecyclerView openShop(MainActivity activity) {
        activity.findViewById(R.id.action_shop).performClick();
        RecyclerView list = activity.findViewById(R.id.shopListView);
        // Ready means the shop is UPDATED, all_pass has product data, the second card is bound and
        // its price text is filled.
        StandIn.await(() -> Shop.getState() == AssetState.UPDATED && Shop.instance.get("all_pass").getProductData() != null
                && list.findViewHolderForAdapterPosition(1) != null && !text(list, 1, R.id.productPrice).isEmpty());
        return list;
    }

    static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** Taps the product's card and returns the parental gate it opened, if any. */
    static ParentalGateFragment tap(MainActivity activity, RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ParentalGateFragment) activity.getSupportFragmentManager().findFragmentByTag("ParentalGate");
    }

    /** Answers the gate's question a × b, right or wrong, as the keyboard's done key does. */
    static void answer(Dialog gate, boolean right) {
        // The quiz text is split on spaces with the operands at positions 0 and 2; for operands 6
        // and 7 the right answer is 42 and the wrong one 43.
        String[] quiz = ((TextView) gate.findViewById(R.id.pgQuiz)).getText().toString().split(" ");
        int product = Integer.parseInt(quiz[0]) * Integer.parseInt(quiz[2]);
        EditText field = gate.findViewById(R.id.pgAnswer);
        field.setText(String.valueOf(right ? product : product + 1));
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void listsProductsAndBuyingPassesTheGateThenEndsUnpaid() {
        MainActivity activity = StandIn.launch().get();
        RecyclerView list = openShop(activity);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Season 2 Pass", text(list, 0, R.id.productTitle));
        assertEquals("Watch every episode of Season 2.", text(list, 0, R.id.productDesc));
        assertEquals("$1.99", text(list, 0, R.id.productPrice));
        assertEquals("All Seasons Pass", text(list, 1, R.id.productTitle));
        assertEquals("$4.99", text(list, 1, R.id.productPrice));
        ImageView image = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.productImage);
        // The product image loads asynchronously, so this waits for its drawable.
        StandIn.await(() -> image.getDrawable() != null);

        Dialog gate = tap(activity, list, 1).requireDialog();
        // The buy button's text ends with the product's price.
        assertTrue(((TextView) gate.findViewById(R.id.purchaseButton)).getText().toString().endsWith("$4.99"));
        View buy = gate.findViewById(R.id.purchaseButton);
        answer(gate, false);
        // A wrong answer leaves buying disabled; the right one enables it.
        assertFalse(buy.isEnabled());
        answer(gate, true);
        assertTrue(buy.isEnabled());
        // Buying starts but no payment completes here: the gate closes, nothing is purchased and
        // the card still shows the price.
        buy.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ParentalGate"));
        assertTrue(Purchased.Companion.getList().isEmpty());
        assertEquals("$4.99", text(list, 1, R.id.productPrice));
    }

    @Test
    public void tapChecksNetworkOwnershipAndDuplicateSeasonsBeforeTheGate() {
        MainActivity activity = StandIn.launch().get();
        RecyclerView list = openShop(activity);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities online = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // Capabilities with nothing set count as offline, so the tap shows a toast and opens no
        // gate.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        assertNull(tap(activity, list, 0));
        assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());
        // Restores the saved capabilities for the ownership checks.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);

        // Owning all_pass marks its card Purchased; notifyUpdated followed by idle lets the list
        // rebind.
        Purchased.add("all_pass", "token");
        Purchased.notifyUpdated();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Purchased", text(list, 1, R.id.productPrice));
        // Tapping an owned product opens neither a gate nor a dialog.
        assertNull(tap(activity, list, 1));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The season-2 pass is not owned, but all_pass already covers its seasons, so a dialog
        // says so instead of opening the gate.
        assertNull(tap(activity, list, 0));
        AlertDialog duplicate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You already own every season in this product.", shadowOf(duplicate).getMessage().toString());
    }

    @Test
    public void aShopNotYetReadyShowsOneInfoCardHoweverManyProductsItKnows() {
        RecyclerView list = openShop(StandIn.launch().get());
        // Forced to NOT_INITIALIZED, the adapter reports a single card though two products are
        // loaded; finally restores UPDATED for what follows.
        Shop.Companion.setState(AssetState.NOT_INITIALIZED);
        try {
            assertEquals(1, list.getAdapter().getItemCount());
        } finally {
            Shop.Companion.setState(AssetState.UPDATED);
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h320dp-xhdpi")
    public void shopDeepLinkScrollsToItsProductOnce() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("example-video://shop/all_pass"));
        MainActivity activity = StandIn.launch(link).get();
        RecyclerView list = openShop(activity);
        // The product extra is removed from the intent after use, so a later pass does not scroll
        // again.
        assertNull(activity.getIntent().getStringExtra("product"));
        assertTrue(list.computeVerticalScrollOffset() > 0);
    }

    @Test
    public void promoSheetAsksTheQuizThenOpensTheStoreListing() {
        MainActivity activity = StandIn.launch().get();
        // Waits until the songsong video, season and title string have all arrived from the
        // server.
        StandIn.await(() -> Videos.Companion.getInstance().getVideo("songsong_ep01") != null && Seasons.instance.get("songsong") != null
                && !I18N.getStrings().get("songsong_title").equals("songsong_title"));
        RecyclerView episodes = SeasonSheetTest.openSeason(activity, "songsong").requireDialog().findViewById(R.id.episodesListView);
        SeasonSheetTest.row(episodes, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View promo = SeasonSheetTest.videoSheet(activity).requireDialog().findViewById(R.id.promoSection);
        assertEquals(View.VISIBLE, promo.getVisibility());
        // The promo section reacts to an ACTION_UP touch, sent here at (1, 1).
        promo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ((PGAppLinkFragment) activity.getSupportFragmentManager().findFragmentByTag("PGAppLink")).requireDialog();
        assertEquals("Another app for kids", ((TextView) sheet.findViewById(R.id.appTitle)).getText().toString());

        View store = sheet.findViewById(R.id.confirmButton);
        // The same quiz guards the store button.
        answer(sheet, false);
        assertFalse(store.isEnabled());
        answer(sheet, true);
        assertTrue(store.isEnabled());

        // Clears earlier starts so the store intent is the next one.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        store.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent listing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, listing.getAction());
        assertEquals("market://details?id=com.example.promoapp", listing.getDataString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PGAppLink"));
    }
}

/*
 * Drives purchases through BillingTestHook, whose paid call sets a purchase token and a product id
 * for the billing flows that follow. It checks a paid pass bought in the shop, and the none,
 * failed, busy and verified outcomes of restoring purchases from Settings. The shop helpers come
 * from ShopTest. After each test the hook and the stored purchases are cleared and StandIn is
 * reset. A purchase is expected to unlock its season, be acknowledged, be stored under "purchased"
 * in the default preferences, and appear in both the shop list and the purchased list.
 */
package com.pelmerel.robocarpoli;

import static com.pelmerel.robocarpoli.ShopTest.answer;
import static com.pelmerel.robocarpoli.ShopTest.openShop;
import static com.pelmerel.robocarpoli.ShopTest.tap;
import static com.pelmerel.robocarpoli.ShopTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingTestHook;
import com.android.billingclient.api.Purchase;
import com.google.android.material.tabs.TabLayout;
import com.pelmerel.roilab.assets.AssetState;
import com.pelmerel.roilab.assets.Purchased;
import com.pelmerel.roilab.assets.Shop;
import com.pelmerel.roilab.assets.Videos;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp-xhdpi")
public class PurchaseTest {
    @BeforeClass
    public static void server() {
        StandIn.start();
    }

    @After
    public void tearDown() {
        BillingTestHook.reset();
        Purchased.Companion.clearData();
        StandIn.reset();
    }

    @Test
    public void paidPurchaseIsVerifiedRecordedUnlockedAcknowledgedAndListed() {
        MainActivity activity = StandIn.launch().get();
        RecyclerView list = openShop(activity);
        BillingTestHook.paid("paid-token", "season2_pass");
        // Tapping shop row 0 opens a gate dialog, which is answered before its purchase button is
        // pressed.
        Dialog gate = tap(activity, list, 0).requireDialog();
        answer(gate, true);
        gate.findViewById(R.id.purchaseButton).performClick();
        StandIn.await(() -> Purchased.checkPass("season2"));
        // The season 2 pass unlocks season 2 only.
        assertFalse(Purchased.checkPass("season1"));
        StandIn.await(() -> new Purchase(List.of("season2_pass"), "paid-token").isAcknowledged());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("purchased", "").contains("paid-token"));
        assertEquals("Purchased", text(list, 0, R.id.productPrice));
        ((TabLayout) activity.findViewById(R.id.tabDownloadCategory)).getTabAt(1).select();
        RecyclerView owned = activity.findViewById(R.id.purchasedListView);
        StandIn.await(() -> owned.findViewHolderForAdapterPosition(0) != null);
        assertEquals("Season 2 Pass", text(owned, 0, R.id.productTitle));
    }

    /** Taps restore purchases in Settings and returns the toast it shows. */
    private static String restore(Preference preference) {
        // Clears the recorded toasts first, so that the wait ends only on a toast raised by this
        // click.
        ShadowToast.reset();
        preference.performClick();
        StandIn.await(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void restoreReportsNoneFailedBusyAndVerified() {
        StandIn.launch();
        // Waits until the shop state is UPDATED and season2_ep04 is known, so that restore runs
        // with the catalogue in place.
        StandIn.await(() -> Shop.getState() == AssetState.UPDATED && Videos.Companion.getInstance().getVideo("season2_ep04") != null);
        SettingsActivity settings = StandIn.track(Robolectric.buildActivity(SettingsActivity.class).setup()).get();
        shadowOf(Looper.getMainLooper()).idle();
        Preference preference = ((SettingsActivity.SettingsFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings)).findPreference("restore_purchase");
        // With no purchase set in the hook, restore reports the empty message.
        assertEquals(settings.getString(R.string.closure_restore_empty), restore(preference));

        // The server refuses a receipt without a token, so nothing is unlocked.
        BillingTestHook.paid("", "season2_pass");
        assertEquals(settings.getString(R.string.closure_restore_failed), restore(preference));
        assertFalse(Purchased.checkPass("season2"));

        // While the restore started by the click is still running, a second loadPurchased call
        // gets BUSY at once and the preference stays disabled. The preference is enabled again
        // once the verified toast appears.
        BillingTestHook.reset();
        BillingTestHook.paid("restored-token", "all_pass");
        ShadowToast.reset();
        preference.performClick();
        BillingManager.RestoreResult[] second = new BillingManager.RestoreResult[1];
        BillingManager.Companion.getInstance().loadPurchased(result -> {
            second[0] = result;
            return null;
        });
        assertEquals(BillingManager.RestoreResult.BUSY, second[0]);
        assertFalse(preference.isEnabled());
        StandIn.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(settings.getString(R.string.closure_restore_verified), ShadowToast.getTextOfLatestToast());
        assertTrue(preference.isEnabled());
        // all_pass also unlocks season 1 and traffic_safety.
        assertTrue(Purchased.checkPass("season1") && Purchased.checkPass("traffic_safety"));
        assertTrue(new Purchase(List.of("all_pass"), "restored-token").isAcknowledged());
    }
}

/*
 * Checks the first-run introduction sheet. It must not be dismissed until it is confirmed, its
 * terms and privacy labels must load the bundled pages in the app's language, and confirming must
 * store the agreement so that a later launch shows no sheet. Each test launches MainActivity
 * through StandIn, finds the sheet among the activity's fragments and drives the views of its
 * dialog. StandIn.start runs once before the class and StandIn.reset runs after every test.
 */
package com.pelmerel.robocarpoli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


/** First run: the introduction sheet, its terms and privacy pages, and the stored agreement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w900dp-h1600dp")
public class IntroductionTest {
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

    /**
     * Idles the main looper first so that a pending fragment transaction that shows or dismisses
     * the sheet has been committed. Returns null when no IntroductionFragment is attached, which
     * is how the tests check that the sheet has gone.
     */
    private static IntroductionFragment introduction(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof IntroductionFragment) {
                return (IntroductionFragment) f;
            }
        }
        return null;
    }

    @Test
    public void showsUncancellableUntilConfirmedAndOpensTheBundledPages() {
        MainActivity activity = launch();
        IntroductionFragment sheet = introduction(activity);
        assertNotNull(sheet);
        assertFalse(sheet.isCancelable());
        Dialog dialog = sheet.requireDialog();
        dialog.findViewById(R.id.labelTerms).performClick();
        // FrontpageTest.loadedPage reads back the URL the activity was asked to load; under the
        // default English configuration the terms label gives the tos_en page.
        assertEquals("file:///android_asset/tos_en.html", FrontpageTest.loadedPage(activity));
        dialog.findViewById(R.id.labelPrivacy).performClick();
        assertEquals("file:///android_asset/privacy_en.html", FrontpageTest.loadedPage(activity));
        // Back must leave the sheet in place because it is not cancellable, so looking it up again
        // still finds it.
        dialog.onBackPressed();
        assertNotNull(introduction(activity));

        // Confirming dismisses the sheet and writes terms_agreed as true; a fresh launch reads
        // that flag and shows no sheet.
        dialog.findViewById(R.id.confirmButton).performClick();
        assertNull(introduction(activity));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("terms_agreed", false));
        assertNull(introduction(launch()));
    }

    @Test
    public void pagesFollowTheKoreanAppLanguage() {
        MainActivity activity = launch();
        try {
            // The "+ko" qualifier switches the configuration to Korean, and the locale-changed
            // broadcast makes the app reload; idling lets the reload finish before the sheet is
            // tapped.
            RuntimeEnvironment.setQualifiers("+ko");
            activity.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
            introduction(activity).requireDialog().findViewById(R.id.labelTerms).performClick();
            assertEquals("file:///android_asset/tos_ko.html", FrontpageTest.loadedPage(activity));
            // The home list also carries a privacy link in one of its rows, bound later, so the
            // test waits for that row before tapping it; both routes should open the _ko page.
            RecyclerView list = activity.findViewById(R.id.recyclerView);
            StandIn.await(() -> list.findViewById(R.id.privacyText) != null);
            list.findViewById(R.id.privacyText).performClick();
            assertEquals("file:///android_asset/privacy_ko.html", FrontpageTest.loadedPage(activity));
        } finally {
            RuntimeEnvironment.setQualifiers("+en");
            activity.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

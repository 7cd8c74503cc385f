/*
 * Robolectric test of the about screen. It launches MainActivity through StandIn and clicks the
 * about link in the front page list. It then builds AboutActivity from the intent that click
 * started and checks its title and the bundled page its WebView loaded. Finally it checks that Up
 * finishes the activity. StandIn starts once for the class and is reset after each test.
 */
package com.pelmerel.robocarpoli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @BeforeClass
    public static void server() {
        StandIn.start();
    }

    @After
    public void tearDown() {
        StandIn.reset();
    }

    @Test
    @Config(qualifiers = "w360dp-h1600dp-xhdpi")
    public void footerLinkShowsTheBundledAboutPageAndUpCloses() throws Exception {
        MainActivity main = StandIn.launch().get();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Waits until a list row holding aboutText is present, since the click needs that view to
        // exist.
        StandIn.await(() -> list.findViewById(R.id.aboutText) != null);
        list.findViewById(R.id.aboutText).performClick();
        // Reads the intent the click started without running the activity; the test then builds
        // the activity from it itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

        AboutActivity about = StandIn.track(Robolectric.buildActivity(AboutActivity.class, intent).setup()).get();
        assertEquals("About", about.getSupportActionBar().getTitle().toString());
        WebView page = about.findViewById(R.id.aboutWebView);
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals("file:///android_asset/about.html", url);
        // Opens the asset named by the URL's last path segment, so the check proves that the
        // loaded page ships with the app.
        try (InputStream in = about.getAssets().open(Uri.parse(url).getLastPathSegment())) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>About</h1>"));
        }

        // Clicking the home item stands for pressing the Up arrow in the action bar.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}

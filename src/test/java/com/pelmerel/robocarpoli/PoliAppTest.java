/*
 * Checks that application start-up leaves its shared pieces in place, and that stored playback
 * info is looked up by stream path on a shared host. The first test only reads what start-up has
 * set up: a user agent with "/Android/97/", a network service, a download manager, the language
 * code "en" and a non-empty season list.
 */
package com.pelmerel.robocarpoli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelmerel.roilab.assets.I18N;
import com.pelmerel.roilab.assets.Seasons;
import com.pelmerel.roilab.assets.VideoPlaybackInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoliAppTest {
    @BeforeClass
    public static void server() {
        StandIn.start();
    }

    @Test
    public void onCreateRunsThroughItsWholeOrder() {
        PoliApp app = PoliApp.Companion.getInstance();
        assertNotNull(app);
        assertTrue(PoliApp.Companion.getUserAgent().contains("/Android/97/"));
        assertNotNull(PoliApp.Companion.getNetworkService());
        assertNotNull(app.getDownloadManager());
        assertEquals("en", I18N.Companion.getLanguageCode());
        assertTrue(Seasons.instance.getList().size() > 0);
    }

    @Test
    public void eachStreamOnOneHostKeepsItsOwnCookie() {
        // Both playlists share one host and differ only in the episode folder. A segment URL such
        // as .../season1_ep01/en/seg0.ts must therefore return the info added for the playlist in
        // the same folder, not merely the one on the same host.
        String host = "https://cdn.videohost.example/hls/";
        VideoPlaybackInfo first = new VideoPlaybackInfo("season1_ep01", host + "season1_ep01/en/index.m3u8", "K1", "p1", "s1");
        VideoPlaybackInfo second = new VideoPlaybackInfo("season1_ep02", host + "season1_ep02/en/index.m3u8", "K2", "p2", "s2");
        PoliApp.Companion.addPlaybackInfo(first.getUrl(), first);
        PoliApp.Companion.addPlaybackInfo(second.getUrl(), second);
        assertSame(first, PoliApp.Companion.getPlaybackInfo(host + "season1_ep01/en/seg0.ts"));
        assertSame(second, PoliApp.Companion.getPlaybackInfo(host + "season1_ep02/en/seg0.ts"));
    }
}

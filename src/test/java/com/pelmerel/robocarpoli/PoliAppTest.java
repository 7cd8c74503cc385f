package com.pelmerel.robocarpoli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelmerel.roilab.assets.I18N;
import com.pelmerel.roilab.assets.Seasons;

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
}

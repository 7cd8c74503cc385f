/*
 * Drives MainActivity.requestReview against values written straight into default
 * SharedPreferences, the playback count and the time of the last request, and detects an ask by a
 * log line from Play's review library. The second test then passes the library's fake review flow
 * through MainActivity.onReviewRequestComplete to check that the request time gets stored and that
 * it blocks the next ask.
 */
package com.pelmerel.robocarpoli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.play.core.review.testing.FakeReviewManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * J11's end: a review is asked of Play's review library after three playbacks, at most once in 30
 * days. (PlaybackTest covers the ask at a playback's end.)
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewTest {
    /**
     * One day in milliseconds, 86,400,000, so 30 * DAY is 2,592,000,000, beyond int range but held
     * in a long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @BeforeClass
    public static void server() {
        StandIn.start();
    }

    @After
    public void tearDown() {
        StandIn.reset();
    }

    /** Whether requestReview reached Play's review library. */
    private static boolean asked(MainActivity activity) {
        // Clears earlier log lines so only this call's output is searched.
        ShadowLog.clear();
        activity.requestReview();
        // Runs whatever requestReview posted to the main looper before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("requestInAppReview"));
    }

    @Test
    public void notAskedBeforeTheThirdPlaybackNorWithinThirtyDays() {
        MainActivity activity = StandIn.launch().get();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        settings.edit().putLong("playback_count", 2).commit();
        assertFalse(asked(activity));
        // Three playbacks meet the count, but a request exactly 30 days old still blocks the ask,
        // so the gap must exceed 30 days.
        settings.edit().putLong("playback_count", 3).putLong("review_requested", System.currentTimeMillis() - 30 * DAY).commit();
        assertFalse(asked(activity));
    }

    @Test
    public void askedAfterAMonthStoresTheTimeWhenPlayAnswers() {
        MainActivity activity = StandIn.launch().get();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // 32 days back is past the 30-day window, so with three playbacks the ask goes through.
        long monthAgo = System.currentTimeMillis() - 32 * DAY;
        settings.edit().putLong("playback_count", 3).putLong("review_requested", monthAgo).commit();
        assertTrue(asked(activity));
        // Without the Play Store the request fails: nothing is stored.
        assertEquals(monthAgo, settings.getLong("review_requested", 0));

        // Play's answer (the library's fake one) through the app's completion listener.
        MainActivity.onReviewRequestComplete(activity, new FakeReviewManager(activity).requestReviewFlow());
        // Launching the fake flow starts Play's dialog wrapper activity, which shows up as the
        // next started activity.
        assertEquals("com.google.android.play.core.common.PlayCoreDialogWrapperActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The stored request time is within the last minute, so it was set just now.
        assertTrue(System.currentTimeMillis() - settings.getLong("review_requested", 0) < 60_000);
        // With that fresh time stored, a further call no longer reaches the library.
        assertFalse(asked(activity));
    }
}

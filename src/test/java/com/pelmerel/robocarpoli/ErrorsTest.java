/*
 * Robolectric tests that post AppError values through NotificationCenter to a launched
 * MainActivity and check what the user sees. Network loss and other messages appear as a snackbar;
 * not-found and bad-parameter errors appear as toasts. post idles the main looper so the observer
 * handles the error at once. pass advances the clock in 100 ms steps, so the snackbar's animations
 * and timeouts fire in order.
 */
package com.pelmerel.robocarpoli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.pelmerel.roilab.assets.AppError;
import com.pelmerel.roilab.assets.NotificationCenter;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J23's errors: what the app shows for each error posted through NotificationCenter. */
@RunWith(RobolectricTestRunner.class)
public class ErrorsTest {
    @BeforeClass
    public static void server() {
        StandIn.start();
    }

    @After
    public void tearDown() {
        StandIn.reset();
    }

    static void post(AppError error) {
        NotificationCenter.instance.post(NotificationCenter.Name.Error, error);
        // The observer runs on the main looper, so idling here lets the error show before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the snackbar's animations and timeouts run for the given time. */
    static void pass(long ms) {
        // Steps round up to whole 100 ms slices: 150 runs two slices (200 ms), 0 runs none.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static String snackbar(MainActivity activity) {
        TextView text = activity.findViewById(R.id.snackbar_text);
        // Null when no snackbar is in the view tree, which is how dismissal is detected.
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void noNetworkShowsAPersistentSnackbarThatCloseDismisses() {
        MainActivity activity = StandIn.launch().get();
        post(new AppError(AppError.Type.NetworkNotAvailable));
        // Ten seconds outlasts a snackbar's usual timeouts, so a message still shown proves it
        // stays.
        pass(10_000);
        assertEquals("No network connection.", snackbar(activity));
        TextView close = activity.findViewById(R.id.snackbar_action);
        assertEquals("Close", close.getText().toString());
        close.performClick();
        // Gives the dismiss animation time to finish and remove the view.
        pass(1000);
        assertNull(snackbar(activity));
    }

    @Test
    public void notFoundAndBadParameterShowToastsAndOtherErrorsTheirMessage() {
        MainActivity activity = StandIn.launch().get();
        post(new AppError(AppError.Type.NotFound));
        assertEquals("Not found.", ShadowToast.getTextOfLatestToast());
        post(new AppError(AppError.Type.BadParameter));
        assertEquals("Bad request.", ShadowToast.getTextOfLatestToast());
        post(new AppError(AppError.Type.NoPermission, "No access to this video."));
        pass(500);
        assertEquals("No access to this video.", snackbar(activity));
        // Only the first two errors made toasts, so the permission message went to the snackbar
        // alone.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}

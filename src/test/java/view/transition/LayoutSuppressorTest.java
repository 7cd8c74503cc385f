package view.transition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutSuppressorTest {
    @Test
    public void pauseReleasesLayoutResumeHoldsItAgainAndTheEndReleasesIt() {
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout column = new LinearLayout(activity);
        View box = new View(activity);
        column.addView(box, new LinearLayout.LayoutParams(100, 50));
        activity.setContentView(column);
        frames(20);
        ChangeBoundsTransition transition = new ChangeBoundsTransition();
        transition.captureStart(column);
        box.getLayoutParams().width = 200;
        box.requestLayout();
        frames(20);
        transition.captureEnd(column);
        assertTrue(column.isLayoutSuppressed());
        transition.startTransition();
        frames(100);
        transition.pause();
        assertFalse(column.isLayoutSuppressed());
        int right = box.getRight();
        frames(100);
        assertEquals(right, box.getRight());
        transition.resume();
        assertTrue(column.isLayoutSuppressed());
        frames(400);
        assertEquals(200, box.getRight());
        assertFalse(column.isLayoutSuppressed());
        assertTrue(transition.listeners.isEmpty());
    }

    @Test
    public void aCancelReleasesLayoutAndTheEndDoesNotReleaseItAgain() {
        FrameLayout group = new FrameLayout(RuntimeEnvironment.getApplication());
        AnimatorTransition transition = new AnimatorTransition();
        LayoutSuppressor suppressor = new LayoutSuppressor(group);
        transition.addListener(suppressor);
        group.suppressLayout(true);
        suppressor.onTransitionCancel();
        assertFalse(group.isLayoutSuppressed());
        // held again by someone else before the end comes
        group.suppressLayout(true);
        suppressor.onTransitionEnd(transition);
        assertTrue(group.isLayoutSuppressed());
        assertTrue(transition.listeners.isEmpty());
    }

    /** Moves the clock on by ms, one 10 ms frame at a time. */
    private static void frames(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}

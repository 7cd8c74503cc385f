package view.transition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GhostOverlayListenerTest {
    private FrameLayout root;
    private View removed;
    private final SlideTransition fadeOut = new SlideTransition(2);

    /** Removes a view under a fade-out: the view fades out as a ghost in root's overlay. */
    @Before
    public void fadeOutARemovedView() {
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        removed = new View(activity);
        root.addView(removed, new FrameLayout.LayoutParams(100, 50));
        activity.setContentView(root);
        frames(20);
        fadeOut.captureStart(root);
        root.removeView(removed);
        fadeOut.captureEnd(root);
        assertNotNull(removed.getParent());
        assertNotSame(root, removed.getParent());
        assertSame(removed, removed.getTag(SlideTransition.SAVE_OVERLAY_VIEW));
        fadeOut.startTransition();
        frames(100);
    }

    @Test
    public void pauseTakesTheGhostOutResumePutsItBackAndTheEndRemovesIt() {
        fadeOut.pause();
        assertNull(removed.getParent());
        fadeOut.resume();
        assertNotNull(removed.getParent());
        frames(400);
        assertNull(removed.getParent());
        assertNull(removed.getTag(SlideTransition.SAVE_OVERLAY_VIEW));
        assertTrue(fadeOut.listeners.isEmpty());
    }

    @Test
    public void resumeWhileTheGhostIsShownCancelsTheTransition() {
        int[] heard = new int[2];
        fadeOut.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionCancel() {
                heard[0]++;
            }

            @Override
            public void onTransitionEnd(AnimatorTransition transition) {
                heard[1]++;
            }
        });
        fadeOut.resume();
        assertTrue(fadeOut.animators.isEmpty());
        assertEquals(1, heard[0]);
        assertEquals(1, heard[1]);
        assertNull(removed.getParent());
        assertNull(removed.getTag(SlideTransition.SAVE_OVERLAY_VIEW));
    }

    /** Moves the clock on by ms, one 10 ms frame at a time. */
    private static void frames(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}

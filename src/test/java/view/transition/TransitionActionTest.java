package view.transition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TransitionActionTest {
    @Test
    public void restoresAlphaAtTheEndOnce() {
        View view = new View(RuntimeEnvironment.getApplication());
        AnimatorTransition transition = new AnimatorTransition();
        transition.addListener(new TransitionAction(0, view));
        view.setTransitionAlpha(0.3f);
        transition.startTransition();
        assertEquals(1f, view.getTransitionAlpha(), 0f);
        assertTrue(transition.listeners.isEmpty());
    }

    @Test
    public void startsTheNextTransitionAtTheEndOnce() {
        AnimatorTransition first = new AnimatorTransition();
        AnimatorTransition next = new AnimatorTransition();
        int[] starts = new int[1];
        next.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionStart() {
                starts[0]++;
            }
        });
        first.addListener(new TransitionAction(1, next));
        first.startTransition();
        assertEquals(1, starts[0]);
        first.startTransition();
        assertEquals(1, starts[0]);
    }

    /** Three children of 100, 200 and 300 ms run together: the set starts once and ends after the third. */
    @Test
    public void startsTheSetOnceAndEndsItAfterTheLastChild() {
        ShadowChoreographer.setPaused(true);
        TransitionSetBase set = new TransitionSetBase();
        for (int i = 1; i <= 3; i++) {
            AnimatorTransition child = new AnimatorTransition();
            child.created.add(ValueAnimator.ofFloat(0f, 1f).setDuration(100 * i));
            set.addTransition(child);
        }
        int[] heard = new int[2];
        set.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionStart() {
                heard[0]++;
            }

            @Override
            public void onTransitionEnd(AnimatorTransition transition) {
                heard[1]++;
            }
        });
        set.startTransition();
        assertEquals(1, heard[0]);
        assertTrue(set.started);
        frames(250);
        assertEquals(1, set.activeCount);
        assertEquals(0, heard[1]);
        frames(100);
        assertEquals(1, heard[1]);
        assertFalse(set.started);
        for (AnimatorTransition child : set.transitions) {
            assertTrue(child.listeners.isEmpty());
        }
        set.startTransition();
        assertEquals(2, heard[0]);
        assertEquals(2, heard[1]);
    }

    /** Moves the clock on by ms, one 10 ms frame at a time. */
    private static void frames(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}

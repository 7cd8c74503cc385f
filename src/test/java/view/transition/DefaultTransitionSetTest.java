package view.transition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DefaultTransitionSetTest {
    /** a is removed, b widens and moves up, d moves up, c is added: fade out, then bounds, then fade in. */
    @Test
    public void fadesOutThenMovesThenFadesIn() {
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        View a = box(column);
        View b = box(column);
        View d = box(column);
        activity.setContentView(column);
        frames(20);
        DefaultTransitionSet transition = new DefaultTransitionSet();
        transition.captureStart(column);
        column.removeView(a);
        b.getLayoutParams().width = 200;
        b.requestLayout();
        View c = box(column);
        frames(20);
        transition.captureEnd(column);
        transition.startTransition();

        assertSame(a, a.getTag(SlideTransition.SAVE_OVERLAY_VIEW));
        assertEquals(new Rect(0, 50, 100, 100), bounds(b));
        boolean fadedOut = false;
        boolean resizedMidway = false;
        for (int ms = 0; ms < 1200; ms += 16) {
            if (a.getParent() != null) {
                assertEquals(0f, c.getTransitionAlpha(), 0f);
                assertEquals(new Rect(0, 50, 100, 100), bounds(b));
                fadedOut |= a.getTransitionAlpha() < 1f;
            }
            if (!bounds(b).equals(new Rect(0, 0, 200, 50))) {
                assertTrue(column.isLayoutSuppressed());
                assertEquals(0f, c.getTransitionAlpha(), 0f);
                resizedMidway |= b.getTop() < 50 && b.getWidth() > 100 && d.getTop() < 100 && d.getWidth() == 100;
            }
            frames(16);
        }
        assertTrue(fadedOut);
        assertTrue(resizedMidway);
        assertNull(a.getParent());
        assertNull(a.getTag(SlideTransition.SAVE_OVERLAY_VIEW));
        assertEquals(1f, a.getTransitionAlpha(), 0f);
        assertEquals(new Rect(0, 0, 200, 50), bounds(b));
        assertEquals(new Rect(0, 50, 100, 100), bounds(d));
        assertEquals(1f, c.getTransitionAlpha(), 0f);
        assertFalse(column.isLayoutSuppressed());
        for (AnimatorTransition child : transition.transitions) {
            assertTrue(child.listeners.isEmpty());
        }
    }

    private static View box(LinearLayout column) {
        View view = new View(column.getContext());
        column.addView(view, new LinearLayout.LayoutParams(100, 50));
        return view;
    }

    private static Rect bounds(View view) {
        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    private static void frames(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}

package view.transition;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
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

/**
 * Runs a DefaultTransitionSet over a column of boxes a, b and d: a is removed, b is made wider and
 * c is added at the bottom. Every 50 ms it prints what the transition does: a fades out as a ghost
 * in the column's overlay, then b moves up and widens while d moves up, with the column's layout
 * held meanwhile, then c fades in. Run it with: mvn -B -o test -Dtest=TransitionExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TransitionExample {
    @Test
    public void run() {
        // frames come only as the clock is moved on, so the animations can be watched
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        View a = box(activity, column);
        View b = box(activity, column);
        View d = box(activity, column);
        activity.setContentView(column);
        frames(20);

        DefaultTransitionSet transition = new DefaultTransitionSet();
        transition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionStart() {
                System.out.println("transition started");
            }

            @Override
            public void onTransitionEnd(AnimatorTransition ended) {
                System.out.println("transition ended");
            }
        });
        transition.captureStart(column);
        column.removeView(a);
        b.getLayoutParams().width = 200;
        b.requestLayout();
        View c = box(activity, column);
        frames(20);
        transition.captureEnd(column);
        transition.startTransition();
        for (int ms = 0; ms <= 1000; ms += 50) {
            System.out.printf("%4d ms  a: alpha %.2f, in overlay %-5b, tagged %-5b  b: %s  d: %s  c: alpha %.2f  layout held %b%n",
                    ms, a.getTransitionAlpha(), a.getParent() != null, a.getTag(SlideTransition.SAVE_OVERLAY_VIEW) != null,
                    bounds(b), bounds(d), c.getTransitionAlpha(), column.isLayoutSuppressed());
            frames(50);
        }
    }

    private static View box(Activity activity, LinearLayout column) {
        View view = new View(activity);
        column.addView(view, new LinearLayout.LayoutParams(100, 50));
        return view;
    }

    /** Moves the clock on by ms, one 10 ms frame at a time. */
    private static void frames(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static String bounds(View view) {
        return String.format("%3d,%3d-%3d,%3d", view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }
}

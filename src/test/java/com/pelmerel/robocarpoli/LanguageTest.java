/*
 * Checks what a system locale change does. When the new language's string table is not cached, the
 * app loads it from the server, writes it to the cache, redraws the home list and moves its push
 * topic from event-en to event-ko. Topics takes the place of FirebaseMessaging's topic calls and
 * keeps a record of them. tearDown clears that record and I18N's stored language code, so each
 * test starts from a fresh language lookup.
 */
package com.pelmerel.robocarpoli;

import static com.pelmerel.robocarpoli.SeasonSheetTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pelmerel.roilab.assets.I18N;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LanguageTest.Topics.class, instrumentedPackages = "com.google.firebase.messaging", qualifiers = "w360dp-h1600dp-xhdpi")
public class LanguageTest {
    /** The push service's part: it records the topic calls and completes them, as Play services would. */
    @Implements(FirebaseMessaging.class)
    public static class Topics {
        /**
         * Static, so every shadow instance appends to one list in call order: "+topic" for a
         * subscribe and "-topic" for an unsubscribe.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected Task<Void> subscribeToTopic(String topic) {
            calls.add("+" + topic);
            // An already completed task lets any listener the app attaches run at once.
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> unsubscribeFromTopic(String topic) {
            calls.add("-" + topic);
            return Tasks.forResult(null);
        }
    }

    @BeforeClass
    public static void server() {
        StandIn.start();
    }

    @After
    public void tearDown() {
        StandIn.reset();
        Topics.calls.clear();
        // Setting the private static field to null through reflection makes the next lookup work
        // out the language again instead of keeping "ko" from this test.
        ReflectionHelpers.setStaticField(I18N.class, "_languageCode", null);
    }

    /**
     * Returns the text of the first attached row that holds an aboutText view, or an empty string
     * while none is bound, so the waits below can poll it at any time.
     */
    private static String about(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.aboutText);
            if (text != null) {
                return text.getText().toString();
            }
        }
        return "";
    }

    @Test
    public void aLocaleChangeLoadsThatLanguageRefreshesTheScreensAndMovesTheTopic() {
        MainActivity activity = StandIn.launch().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The English "About (1.0.97)" row shows that the English table has been bound; by then
        // exactly one call, the subscription to event-en, has been made.
        StandIn.await(() -> about(list).equals("About (1.0.97)"));
        assertEquals(List.of("+event-en"), Topics.calls);

        RuntimeEnvironment.setQualifiers("+ko");
        activity.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Korean's table is not in the cache yet: it comes from the server.
        StandIn.await(() -> about(list).startsWith("앱 정보"));
        assertEquals("ko", I18N.Companion.getLanguageCode());
        assertTrue(CacheManager.cacheFile("ko").exists());
        // Idles so that the topic change completes; the expected order drops the old topic before
        // joining the new one.
        idle();
        assertEquals(List.of("+event-en", "-event-en", "+event-ko"), Topics.calls);
    }
}

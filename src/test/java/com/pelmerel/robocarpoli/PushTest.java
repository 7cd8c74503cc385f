/*
 * Feeds push messages straight to PoliNotificationService and checks the notifications it posts:
 * their channel, their text, and where tapping them leads. deliver packs a title, a body and any
 * key-value data into the bundle keys the service reads from a receive intent. tap fires a
 * notification's content intent and opens the started activity through IntentRoutesTest.open, so
 * that the tests can check its season and video sheets.
 */
package com.pelmerel.robocarpoli;

import static com.pelmerel.robocarpoli.IntentRoutesTest.open;
import static com.pelmerel.robocarpoli.IntentRoutesTest.seasonSheet;
import static com.pelmerel.robocarpoli.SeasonSheetTest.videoSheet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.pelmerel.roilab.assets.I18N;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Body of the first message; that notification's text is checked to start with it.
     */
    private static final String BODY = "A new episode is waiting for you in the app!";

    @BeforeClass
    public static void server() {
        StandIn.start();
    }

    @After
    public void tearDown() {
        StandIn.reset();
    }

    /** Hands the service a message as the push service's broadcast does. */
    private static void deliver(PoliNotificationService service, String title, String body, String... data) {
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", title);
        message.putString("gcm.n.body", body);
        // data alternates keys and values, so ("seasonKey", "season2") stores seasonKey = season2;
        // an odd count would index past the end at data[i + 1].
        for (int i = 0; i < data.length; i += 2) {
            message.putString(data[i], data[i + 1]);
        }
        // handleIntent is where the service receives the intent, which then goes on to post a
        // notification.
        service.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(message));
    }

    /** Taps the notification: the activity the host starts for its content intent. */
    private static MainActivity tap(Notification notification) throws PendingIntent.CanceledException {
        notification.contentIntent.send();
        return open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aMessageBecomesANotificationOnTheAppChannelThatOpensWhereItsDataPoints() throws Exception {
        StandIn.launch();
        PoliNotificationService service = Robolectric.buildService(PoliNotificationService.class).create().get();
        deliver(service, "season2_title", BODY, "seasonKey", "season2", "videoKey", "season2_ep02");
        deliver(service, "season1_title", "tag_new", "seasonKey", "season1");

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(2, posted.size());
        // The test does not rely on the order in which the notifications were posted. The one
        // whose title equals the strings table's season2_title is taken as first, which also shows
        // that the title key was looked up.
        Notification first = posted.get(0).extras.getString(Notification.EXTRA_TITLE).equals(I18N.getStrings().get("season2_title"))
                ? posted.get(0) : posted.get(1);
        Notification second = first == posted.get(0) ? posted.get(1) : posted.get(0);
        assertEquals("default_channel", first.getChannelId());
        // A long body is shown as sent; a short one is a key of the strings table.
        assertTrue(first.extras.getString(Notification.EXTRA_TEXT).startsWith(BODY));
        // The short body "tag_new" is replaced by its table text and followed by the message data
        // in brackets.
        assertEquals(I18N.getStrings().get("tag_new") + " [seasonKey = season1]",
                second.extras.getString(Notification.EXTRA_TEXT));

        // The first notification carries both keys and opens the season sheet together with the
        // video sheet. The second carries only a season key and opens no video sheet.
        MainActivity video = tap(first);
        assertEquals("season2", seasonSheet(video).getSeasonKey());
        assertEquals("season2_ep02", videoSheet(video).getVideoKey());
        MainActivity season = tap(second);
        assertEquals("season1", seasonSheet(season).getSeasonKey());
        assertNull(videoSheet(season));
    }
}

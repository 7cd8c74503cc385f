/*
 * Exercises the service-closure notice from fetch to reminders. ClosureRepository keeps the notice
 * JSON in the "video_closure_v1" shared preferences, and MainActivity shows it as a ClosureDialog.
 * Its FAQ, contact and reminder buttons act only after a multiplication check. Reminders are
 * alarms set one day before each end date, and past end dates turn away buying, restoring and
 * downloads. Tests either seed the cache with cached() before launch or push a notice through the
 * repository's accept. They then run the main looper with idle, idleFor or StandIn.await.
 */
package com.pelmerel.robocarpoli.closure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelmerel.robocarpoli.MainActivity;
import com.pelmerel.robocarpoli.PoliApp;
import com.pelmerel.robocarpoli.R;
import com.pelmerel.robocarpoli.SettingsActivity;
import com.pelmerel.robocarpoli.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ClosureTest {
    /**
     * DAY is in seconds, because notice times are epoch seconds; alarm times are converted from
     * milliseconds before they are compared.
     */
    private static final long DAY = 24 * 60 * 60L;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() {
        StandIn.start();
    }

    @Before
    public void setUp() {
        // fetching is static and outlives a test, and aNoticeNotYetPublishedStaysHidden waits for
        // it to become false, so it starts false each time.
        ClosureRepository.fetching = false;
    }

    @After
    public void tearDown() {
        StandIn.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ClosureDialog sheet(MainActivity activity) {
        // A fragment still under the tag but no longer added counts as no sheet.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(ClosureDialog.TAG);
        return f instanceof ClosureDialog && f.isAdded() ? (ClosureDialog) f : null;
    }

    /** Closes every sheet the app start opened (the notice and the first-run introduction). */
    private static void closeSheets(MainActivity activity) {
        // Dismisses every DialogFragment, whatever it is, and idle then runs the dismiss
        // transactions.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                ((DialogFragment) f).dismiss();
            }
        }
        idle();
    }

    /**
     * The walk is depth-first and visits a parent before its children, so the list follows layout
     * order; content's callers index title, body, dates and buttons by that order.
     */
    private static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private static List<TextView> content(ClosureDialog sheet) {
        LinearLayout content = sheet.getDialog().findViewById(R.id.closureContent);
        return views(content, TextView.class, new ArrayList<>());
    }

    /** Taps the sheet's button with that text, which opens the parental check; returns the check. */
    private static AlertDialog tap(ClosureDialog sheet, int text) {
        // Buttons are TextViews, so content already includes them; the match is on the string
        // resource's text, and the test fails with AssertionError if no button matches.
        String label = sheet.getString(text);
        for (TextView view : content(sheet)) {
            if (view instanceof Button && label.contentEquals(view.getText())) {
                view.performClick();
                idle();
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** Answers the parental check; the hint is "a × b = ?". */
    private static void answer(AlertDialog gate, boolean right) {
        EditText input = views(gate.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0);
        // Splitting the hint on spaces gives a, the sign, b, "=" and "?". For example, "7 × 8 = ?"
        // gives 56, and a wrong answer enters 57.
        String[] parts = input.getHint().toString().split(" ");
        int product = Integer.parseInt(parts[0]) * Integer.parseInt(parts[2]);
        input.setText(String.valueOf(right ? product : product + 1));
        gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String date(long epoch) {
        // Uses the JVM's default locale and zone, so the expected dates follow the machine the
        // tests run on.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm z", Locale.getDefault())
                .withZone(ZoneId.systemDefault()).format(Instant.ofEpochSecond(epoch));
    }

    private static String notice(long updatedAt, boolean active, long sales, long distribution, long service) {
        // The title and body are fixed as "Closing" and "Bye", and booleans and numbers go in
        // unquoted.
        return "{\"updatedAt\":" + updatedAt + ",\"active\":" + active + ",\"title\":\"Closing\",\"body\":\"Bye\","
                + "\"salesEndAt\":" + sales + ",\"distributionEndAt\":" + distribution + ",\"serviceEndAt\":" + service
                + ",\"faqUrl\":\"https://notice.example/faq\",\"supportEmail\":\"help@example.org\"}";
    }

    /** Puts a notice in the repository's cache before the app reads it, as a notice of an earlier start. */
    private void cached(String json) {
        // commit() writes synchronously, so the notice is stored before init runs and before the
        // app is launched.
        app.getSharedPreferences("video_closure_v1", Context.MODE_PRIVATE).edit().putString("notice", json).commit();
        ClosureRepository.init(app);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    @Test
    public void noticeFromTheServerShowsOnceWithItsDatesAndButtons() {
        ActivityController<MainActivity> controller = StandIn.launch();
        MainActivity activity = controller.get();
        StandIn.await(() -> sheet(activity) != null);
        ClosureNotice notice = ClosureRepository.getVisible();
        assertEquals("Service closure notice", notice.getTitle());
        // The fetched notice was also written to the cache.
        assertTrue(app.getSharedPreferences("video_closure_v1", Context.MODE_PRIVATE).getString("notice", "").contains("serviceEndAt"));
        List<TextView> texts = content(sheet(activity));
        assertEquals(notice.getTitle(), texts.get(0).getText().toString());
        assertEquals(notice.getBody(), texts.get(1).getText().toString());
        // The three dates appear in the order sales, distribution and service end, each formatted
        // by date().
        assertEquals(activity.getString(R.string.closure_dates, date(1893456000L), date(1909094400L), date(1924992000L)),
                texts.get(2).getText().toString());
        assertEquals(activity.getString(R.string.closure_faq), texts.get(3).getText().toString());
        assertEquals(activity.getString(R.string.closure_contact), texts.get(4).getText().toString());
        assertEquals(activity.getString(R.string.closure_reminders_on), texts.get(5).getText().toString());

        closeSheets(activity);
        // Three seconds of looper time lets delayed callbacks run; the sheet stays closed because
        // this notice was already seen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull("a notice already seen shows no more", sheet(activity));
    }

    @Test
    public void parentalCheckRefusesAWrongAnswerBeforeFaqAndContact() {
        MainActivity activity = StandIn.launch().get();
        StandIn.await(() -> sheet(activity) != null);
        ClosureDialog sheet = sheet(activity);
        // Clears what launch started, so getNextStartedActivity sees only what the gate lets
        // through.
        shadowOf(app).clearNextStartedActivities();

        AlertDialog gate = tap(sheet, R.string.closure_faq);
        // A wrong product keeps the gate open with the retry error and starts nothing.
        answer(gate, false);
        assertTrue(gate.isShowing());
        assertEquals(activity.getString(R.string.closure_parent_retry),
                views(gate.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).getError().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        answer(gate, true);
        assertFalse(gate.isShowing());
        Intent faq = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("https://notice.example/faq", faq.getDataString());

        // The contact button, after a right answer, starts a SENDTO mail intent.
        answer(tap(sheet, R.string.closure_contact), true);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@pelmerel.example", mail.getDataString());
    }

    @Test
    public void remindersFollowTheOptInAndTheNoticeAndReopenIt() {
        // The permission is granted so the reminder's notification can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> controller = StandIn.launch();
        MainActivity activity = controller.get();
        StandIn.await(() -> sheet(activity) != null);
        assertTrue(alarms().isEmpty());

        answer(tap(sheet(activity), R.string.closure_reminders_on), true);
        assertTrue(ClosureRepository.getOptedIn());
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            // Trigger times are divided by 1000 to get seconds, then sorted because the order of
            // scheduled alarms isn't relied on. Each must fall one DAY before an end date.
            times.add(alarm.getTriggerAtMs() / 1000);
        }
        times.sort(null);
        assertEquals(List.of(1893456000L - DAY, 1909094400L - DAY, 1924992000L - DAY), times);

        answer(tap(sheet(activity), R.string.closure_reminders_off), true);
        assertFalse(ClosureRepository.getOptedIn());
        // Turning reminders off cancels all three alarms.
        assertTrue(alarms().isEmpty());

        answer(tap(sheet(activity), R.string.closure_reminders_on), true);
        assertEquals(3, alarms().size());
        // Alarms never fire here, so one alarm's intent is kept to be delivered to the receiver by
        // hand later.
        Intent fired = shadowOf(alarms().get(0).operation).getSavedIntent();

        // This notice has a newer updatedAt but is inactive.
        ClosureRepository.INSTANCE.accept$robocarpoli_publish(notice(1749945601L, false, 1893456000L, 1909094400L, 1924992000L));
        idle();
        assertTrue("an inactive notice cancels the reminders", alarms().isEmpty());
        assertNull("and closes its sheet", sheet(activity));

        // updatedAt is raised again and the notice is active. The sheet appears only after the
        // introduction is closed, so sheets are closed before the looper runs.
        ClosureRepository.INSTANCE.accept$robocarpoli_publish(notice(1749945602L, true, 1893456000L, 1909094400L, 1924992000L));
        closeSheets(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull("a newly published notice shows once the introduction is closed", sheet(activity));
        closeSheets(activity);
        // Delivering the saved intent posts notification 7000, titled from the current notice.
        new ClosureReminderReceiver().onReceive(app, fired);
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7000);
        assertEquals("Closing", shown.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("video.open.closure", tap.getAction());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The notification alone opens no sheet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(sheet(activity));
        // newIntent delivers the tap to the running activity, which reopens the notice.
        controller.newIntent(tap);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull("the reminder's tap reopens the notice", sheet(activity));
    }

    @Test
    public void aNoticeNotYetPublishedStaysHidden() {
        // getNow is in epoch seconds; an updatedAt a day ahead means the notice is not yet
        // published.
        long future = ClosureRepository.getNow() + DAY;
        cached(notice(future, true, future + DAY, future + 10 * DAY, future + 20 * DAY));
        MainActivity activity = StandIn.launch().get();
        // Waits until the repository's fetch has finished, so the absence of a sheet isn't just
        // timing.
        StandIn.await(() -> !ClosureRepository.fetching);
        assertNull(sheet(activity));
        closeSheets(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(sheet(activity));
    }

    @Test
    public void afterTheSalesEndBuyingShowsTheNotice() {
        long past = ClosureRepository.getNow() - DAY;
        // Sales ended a day ago, while distribution and service end 9 and 19 days from now.
        cached(notice(1749945601L, true, past, past + 10 * DAY, past + 20 * DAY));
        MainActivity activity = StandIn.launch().get();
        StandIn.await(() -> sheet(activity) != null);
        closeSheets(activity);

        activity.findViewById(R.id.action_shop).performClick();
        RecyclerView shop = activity.findViewById(R.id.shopListView);
        StandIn.await(() -> shop.getAdapter() != null && shop.findViewHolderForAdapterPosition(0) != null);
        shop.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertNotNull(sheet(activity));
        // Tapping the first product shows the closure notice instead of the parental gate.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ParentalGate"));
    }

    @Test
    public void afterTheServiceEndsDownloadsAndRestoreAreRefused() {
        long past = ClosureRepository.getNow() - DAY;
        // Sales, distribution and service all ended, the last a day ago.
        cached(notice(1749945601L, true, past - 20 * DAY, past - 10 * DAY, past));
        ClosureRepository.setOptedIn(true);
        // Opting in sets no alarm, because every date is already past.
        assertTrue("no reminders for past dates", alarms().isEmpty());

        // The settings activity is tracked so reset destroys it as well.
        SettingsActivity settings = StandIn.track(Robolectric.buildActivity(SettingsActivity.class).setup()).get();
        idle();
        SettingsActivity.SettingsFragment fragment =
                (SettingsActivity.SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        fragment.findPreference("restore_purchase").performClick();
        // Waits up to ten seconds for the toast that answers the restore tap.
        StandIn.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(settings.getString(R.string.closure_restore_closed), ShadowToast.getTextOfLatestToast());

        // Clears earlier service starts, so the peek below sees only what startDownload started.
        shadowOf(app).clearStartedServices();
        PoliApp.Companion.getInstance().startDownload("en",
                new com.pelmerel.roilab.assets.VideoPlaybackInfo("v1", StandIn.start() + "/media/v1.m3u8", "", "", ""));
        // No service is started, which means the download was turned away.
        assertNull(shadowOf(app).peekNextStartedService());
    }
}

package com.pelmerel.robocarpoli;

import static android.net.NetworkCapabilities.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.pelmerel.roilab.assets.I18N;
import com.pelmerel.roilab.assets.NotificationCenter;
import com.pelmerel.roilab.assets.PlayList;
import com.pelmerel.roilab.assets.Videos;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Every activity started by start or relaunch, kept so that finish can pause, stop and destroy
     * each one after the test.
     */
    private static final List<ActivityController<MainActivity>> launched = new ArrayList<>();
    /**
     * Created from the first started intent and set back to null in finish, so every intent within
     * a test goes to the same service instance.
     */
    private static ServiceController<PoliDownloadService> service;
    /**
     * Never reset, so start ids keep rising across tests in the JVM, and each startCommand gets a
     * new id: 1, 2, 3 and so on.
     */
    private static int startId;

    @BeforeClass
    public static void server() {
        StandIn.start();
    }

    @After
    public void tearDown() {
        // Runs after every test, passing or failing, so activities, the service and the open cache
        // do not carry over into the next test.
        finish();
    }

    /** The active network as the system reports it; Wi-Fi is unmetered. */
    static void network(int transport, boolean validated) {
        // Replaces the capabilities of whatever network is currently active, so the last call made
        // before a download starts decides what the download manager sees.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        // Only Wi-Fi gets NOT_METERED, so a cellular network always counts as metered;
        // wifiOnlyWaitsForAnUnmeteredNetwork relies on this.
        if (transport == TRANSPORT_WIFI) {
            shadowOf(caps).addCapability(NET_CAPABILITY_NOT_METERED);
        }
        if (validated) {
            shadowOf(caps).addCapability(NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Clears what the app and ExoPlayer keep in statics across the tests of a JVM. */
    private static void clearStatics() {
        // ExoPlayer's DownloadService keeps helpers in a static map; clearing it makes the next
        // service build its helper anew instead of reusing the one from an earlier test.
        ReflectionHelpers.<Map<?, ?>>getStaticField(DownloadService.class, "downloadManagerHelpers").clear();
        // Observers left by activities destroyed in an earlier test would otherwise still receive
        // every post.
        ReflectionHelpers.<Map<?, ?>>getField(NotificationCenter.instance, "observers").clear();
        PoliApp.Companion.getDownloads().clear();
        PlayList.clear();
    }

    static ActivityController<MainActivity> start() {
        // Order matters: statics are cleared and the network reported before the launch, so the
        // app sees a validated Wi-Fi network from its first check.
        clearStatics();
        network(TRANSPORT_WIFI, true);
        ActivityController<MainActivity> activity = StandIn.launch();
        launched.add(activity);
        // Delivers whatever service intents the launch itself started before the test begins
        // tapping.
        runServices();
        return activity;
    }

    /** MainActivity started again, by an intent or from saved state; closed with the test's others. */
    static MainActivity relaunch(Intent intent, Bundle state) {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, intent);
        // With a saved Bundle the activity is set up as if restored; with null it starts fresh.
        activity = state == null ? activity.setup() : activity.setup(state);
        launched.add(activity);
        // Lets the main looper run posted work, such as the sheet that an intent opens, before the
        // caller looks for it.
        idle();
        return activity.get();
    }

    static void finish() {
        for (ActivityController<MainActivity> activity : launched) {
            // Walks each activity back through the lifecycle in the order the system would use.
            activity.pause().stop().destroy();
        }
        launched.clear();
        if (service != null) {
            // Nulled so that the next test's runServices creates a new service.
            service.destroy();
            service = null;
        }
        // Released after the activities and the service are gone; ExoPlayer's SimpleCache allows
        // one open instance per folder, so the next test's application can then open the same
        // cache.
        PoliApp.Companion.getInstance().getDownloadManager().release();
        PoliApp.Companion.getInstance().getDownloadCache().release();
        ReflectionHelpers.<SQLiteOpenHelper>getField(PoliApp.Companion.getInstance(), "databaseProvider").close();
        // Cleared again after the release, so the next test does not see this test's downloads or
        // playlist.
        clearStatics();
        StandIn.reset();
    }

    /** Hands the intents the app started to one PoliDownloadService, as the system does. */
    static void runServices() {
        Intent intent;
        // getNextStartedService removes each intent as it returns it, so the loop ends once every
        // queued intent has been delivered, including ones started during delivery.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(PoliDownloadService.class, intent).create();
            }
            // The intent is set on the controller before each start command, so onStartCommand
            // sees the intent being delivered rather than the one the service was built with.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    static void await(BooleanSupplier condition) {
        StandIn.await(() -> {
            // Running services before each check lets intents the sheet starts while the test
            // waits (add, stop, remove) reach the service.
            runServices();
            return condition.getAsBoolean();
        });
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int state(String key) {
        Download download = PoliApp.Companion.getDownloads().get(key);
        // -1 stands for no entry at all, which is how the delete test sees that a download has
        // been removed.
        return download == null ? -1 : download.state;
    }

    static VideoDetailsFragment sheet(MainActivity activity, String video, String language) {
        VideoDetails.Companion.open(activity, video, language, null);
        // Idling commits the fragment transaction; without it, findFragmentByTag would return
        // null.
        idle();
        return (VideoDetailsFragment) activity.getSupportFragmentManager().findFragmentByTag("VideoDetails");
    }

    static void tapOverlay(VideoDetailsFragment sheet) {
        // The overlay's action depends on the download's state: it starts a download, stops a
        // running one, or opens a resume-or-delete dialog for a stopped one.
        sheet.requireDialog().findViewById(R.id.videoInfoOverlay).performClick();
    }

    /** Downloads an episode as a user does, from its sheet, and returns the sheet. */
    static VideoDetailsFragment download(MainActivity activity, String video, String language) {
        VideoDetailsFragment sheet = sheet(activity, video, language);
        tapOverlay(sheet);
        // Downloads are keyed as video, colon, language; for example season1_ep01 in ko becomes
        // "season1_ep01:ko".
        await(() -> state(video + ":" + language) == Download.STATE_COMPLETED);
        return sheet;
    }

    /** The notification posted for one download (not the foreground one), found by its text. */
    private static Notification posted(String label) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The flags must equal FLAG_AUTO_CANCEL exactly, so a notification with any other flag set
        // is skipped; get() throws if no notification matches.
        return shadowOf(manager).getAllNotifications().stream().filter(n -> n.flags == Notification.FLAG_AUTO_CANCEL
                && label.equals(n.extras.getString(Notification.EXTRA_BIG_TEXT))).findFirst().get();
    }

    private static String label(String video, String language) {
        // Title, then the language's name in parentheses with no space before them, matching the
        // big text of the download's notification.
        return Videos.Companion.getInstance().getVideo(video).getTitle(true) + "(" + I18N.getStrings().get(language) + ")";
    }

    @Test
    public void downloadsAPermittedEpisodeWithItsCookieAndEachNotificationOpensItsOwn() {
        MainActivity activity = start().get();
        download(activity, "season2_ep01", "en");
        download(activity, "season1_ep01", "ko");
        // The stand-in answers 403 to stream requests without the signed cookie.
        String segment = System.getProperty("api_server") + "/hls/season1_ep01/ko/seg1.ts";
        assertTrue(PoliApp.Companion.getInstance().getDownloadCache().getKeys().contains(segment));

        for (String key : new String[] {"season2_ep01:en", "season1_ep01:ko"}) {
            String[] parts = key.split(":");
            // Relaunches with the intent wrapped in each notification's PendingIntent; the check
            // below shows that each notification opens the sheet for its own download.
            MainActivity opened = relaunch(shadowOf(posted(label(parts[0], parts[1])).contentIntent).getSavedIntent(), null);
            assertEquals(key, ((VideoDetailsFragment) opened.getSupportFragmentManager().findFragmentByTag("VideoDetails")).getDownloadKey());
        }
    }

    @Test
    public void aRunningDownloadStopsAndThenResumesOrIsDeleted() {
        MainActivity activity = start().get();
        network(TRANSPORT_WIFI, false); // not validated: the download stays queued, running for the app
        VideoDetailsFragment sheet = sheet(activity, "season1_ep02", "en");
        tapOverlay(sheet);
        await(() -> state("season1_ep02:en") == Download.STATE_QUEUED);
        Download queued = PoliApp.Companion.getDownloads().get("season1_ep02:en");
        // Builds the foreground notification directly for the queued download, to check that its
        // text is that episode's label.
        Notification progress = service.get().getForegroundNotification(Collections.singletonList(queued));
        assertEquals(label("season1_ep02", "en"), progress.extras.getString(Notification.EXTRA_BIG_TEXT));

        tapOverlay(sheet);
        await(() -> state("season1_ep02:en") == Download.STATE_STOPPED);
        // A user's stop is recorded with the app's own stop reason rather than left as zero.
        assertEquals(PoliApp.STOP_REASON_USER_ABORT, PoliApp.Companion.getDownloads().get("season1_ep02:en").stopReason);
        tapOverlay(sheet);
        // The positive button resumes; the download returns to queued rather than completing,
        // because the network is still not validated.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> state("season1_ep02:en") == Download.STATE_QUEUED);

        tapOverlay(sheet);
        await(() -> state("season1_ep02:en") == Download.STATE_STOPPED);
        tapOverlay(sheet);
        // The neutral button deletes, so the download's entry leaves the map and state() returns
        // -1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        await(() -> state("season1_ep02:en") == -1);
    }

    @Test
    public void aFailedDownloadIsNotifiedWithoutOpeningAnything() {
        start();
        // The key serves both as the request id and as its data, the same form the app uses for
        // its own downloads.
        byte[] key = "season2_ep01:en".getBytes(StandardCharsets.UTF_8);
        DownloadRequest request = new DownloadRequest.Builder("season2_ep01:en", Uri.parse("http://127.0.0.1/x.m3u8")).setData(key).build();
        // Feeds the service a failed download directly; the arguments are start and update times
        // 0, content length -1 (unknown), stop reason 0 and an unknown failure.
        service.get().onDownloadChanged(new Download(request, Download.STATE_FAILED, 0, 0, -1, 0, Download.FAILURE_REASON_UNKNOWN));
        assertNull(posted(label("season2_ep01", "en")).contentIntent);
    }

    @Test
    public void wifiOnlyWaitsForAnUnmeteredNetwork() {
        MainActivity activity = start().get();
        // commit writes at once, so the setting is in place before the overlay is tapped.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("download_wifi_only", true).commit();
        network(TRANSPORT_CELLULAR, true);
        tapOverlay(sheet(activity, "season1_ep01", "en"));
        await(() -> state("season1_ep01:en") == Download.STATE_QUEUED);
        // Unmetered must be the only requirement not met, since the cellular network is validated.
        assertEquals(Requirements.NETWORK_UNMETERED, PoliApp.Companion.getInstance().getDownloadManager().getNotMetRequirements());
    }

    @Test
    public void completedDownloadsAreReloadedAfterARestart() {
        PoliApp app = PoliApp.Companion.getInstance();
        download(start().get(), "season1_ep01", "en");
        // Releases the manager and cache and empties the map, then calls the private
        // initDownloads; a completed state afterwards can only have come from what was stored.
        app.getDownloadManager().release();
        app.getDownloadCache().release();
        PoliApp.Companion.getDownloads().clear();
        ReflectionHelpers.callInstanceMethod(app, "initDownloads");
        assertEquals(Download.STATE_COMPLETED, state("season1_ep01:en"));
    }

    private static String row(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        // Title and episode info, joined by one space.
        return ((TextView) row.findViewById(R.id.videoTitle)).getText() + " " + ((TextView) row.findViewById(R.id.episodeInfo)).getText();
    }

    @Test
    public void downloadsTabListsBySeasonAndEpisodeOpensAndRemoves() {
        MainActivity activity = start().get();
        download(activity, "season2_ep01", "en");
        download(activity, "season1_ep02", "en");
        // The last sheet is dismissed so that the tap on the downloads tab reaches the activity.
        download(activity, "season1_ep01", "ko").dismiss();
        idle();
        activity.findViewById(R.id.action_downloads).performClick();
        RecyclerView list = activity.findViewById(R.id.episodesListView);
        StandIn.await(() -> list.getChildCount() == 3);
        // Rows are sorted by season, then by episode, not by download order: the Korean season 1
        // episode 1 downloaded last comes first.
        assertEquals("The First Call Episode 1 (Korean)", row(list, 0));
        assertEquals("Rainy Day Episode 2 (English)", row(list, 1));
        assertEquals("Working Together Episode 1 (English)", row(list, 2));

        list.getChildAt(0).performClick();
        idle();
        VideoDetailsFragment sheet = (VideoDetailsFragment) activity.getSupportFragmentManager().findFragmentByTag("VideoDetails");
        assertEquals("season1_ep01:ko", sheet.getDownloadKey());
        sheet.dismiss();

        // Entering edit mode turns the button's text to Done and shows a remove button on each
        // row.
        activity.findViewById(R.id.editButton).performClick();
        idle();
        assertEquals("Done", ((TextView) activity.findViewById(R.id.editButton)).getText().toString());
        list.getChildAt(0).findViewById(R.id.removeButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The project's await is used here so that the removal intent reaches the service before
        // the row count is checked.
        await(() -> list.getChildCount() == 2);
        assertEquals("Rainy Day Episode 2 (English)", row(list, 0));
    }
}

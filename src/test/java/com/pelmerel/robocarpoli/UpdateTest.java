/*
 * Drives MainActivity's in-app update handling after a fresh launch, with StandIn.reset closing
 * everything after each test. The first two tests post an UpdateRequired error or a
 * VersionsUpdated notice, or send the install-status broadcast themselves. They then read the
 * PlayCore log lines to show the app made its request. The refuse helper feeds the app an update
 * answer built by the library's fake manager and then delivers a cancelled result. This lets the
 * last test check the dialog and the choice that follow.
 */
package com.pelmerel.robocarpoli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.pelmerel.roilab.assets.AppError;
import com.pelmerel.roilab.assets.NotificationCenter;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/**
 * J23's in-app updates through Play's app-update library. The Play Store can't be had here: the
 * library answers every request with an error (-9, API not available), and the app goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @BeforeClass
    public static void server() {
        // The server is started once per JVM, because start() does nothing more once api_server is
        // set.
        StandIn.start();
    }

    @After
    public void tearDown() {
        // Destroys the activities the test launched and clears the Firebase and Glide singletons,
        // so the next test starts clean.
        StandIn.reset();
    }

    /** What Play's library logged since the last call. */
    private static List<String> play() {
        // Keeps only lines tagged PlayCore, then clears the whole shadow log, lines of every tag
        // included. Each call therefore sees only what was logged since the previous call.
        List<String> logs = ShadowLog.getLogs().stream().filter(item -> item.tag.equals("PlayCore"))
                .map(item -> item.msg).collect(Collectors.toList());
        ShadowLog.clear();
        return logs;
    }

    private static void assertAskedPlay() {
        List<String> logs = play();
        // Both lines must be present, in any order: the listener registration and the error
        // returned by the update service.
        assertTrue(logs.toString(), logs.stream().anyMatch(msg -> msg.endsWith("registerListener")));
        assertTrue(logs.toString(), logs.stream().anyMatch(msg -> msg.endsWith("AppUpdateService : onError(-9)")));
    }

    @Test
    public void updateRequiredAndNewVersionsAskPlayWhichFailsHereWhileTheAppRuns() {
        MainActivity activity = StandIn.launch().get();
        // Discards what the launch logged, so the next check counts only what the posted error set
        // off.
        play();
        ErrorsTest.post(new AppError(AppError.Type.UpdateRequired));
        assertAskedPlay();
        NotificationCenter.instance.post(NotificationCenter.Name.VersionsUpdated, null);
        ErrorsTest.pass(100);
        assertAskedPlay();
        // The failed request must leave the activity running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aDownloadedFlexibleUpdateOffersARestart() {
        MainActivity activity = StandIn.launch().get();
        NotificationCenter.instance.post(NotificationCenter.Name.VersionsUpdated, null);
        // What the Play Store broadcasts when the flexible download is done (11 = DOWNLOADED).
        activity.sendBroadcast(new Intent("com.google.android.play.core.install.ACTION_INSTALL_STATUS")
                .putExtra("package.name", activity.getPackageName()).putExtra("install.status", 11));
        // The snackbar is read after the wait, once the broadcast has been delivered to the app's
        // listener.
        ErrorsTest.pass(500);
        assertEquals("An update was downloaded. Restart now?", ErrorsTest.snackbar(activity));
        // Clears the log so the next check sees only what tapping Restart sent to Play.
        play();
        activity.<TextView>findViewById(R.id.snackbar_action).performClick();
        ErrorsTest.pass(500);
        assertTrue(play().stream().anyMatch(msg -> msg.endsWith("onError(-9)")));
        assertFalse(activity.isFinishing());
    }

    /** Play's answer that an update is there, through the app's update-check listener, then the user's refusal. */
    private static AlertDialog refuse(MainActivity activity, boolean flexible) {
        // The fake manager reports version code 200 as available, and its info is read at once
        // with getResult.
        FakeAppUpdateManager store = new FakeAppUpdateManager(activity);
        store.setUpdateAvailable(200);
        AppUpdateInfo info = store.getAppUpdateInfo().getResult();
        // The broadcast count before and after the call shows that the app started the update flow
        // exactly once.
        int sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        MainActivity.onUpdateInfoAvailable(flexible, activity, info);
        // The library started the flow's intent (here the fake's pending broadcast).
        assertEquals(sent + 1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
        // Resetting means getLatestAlertDialog returns only a dialog raised by this cancellation,
        // or null if there was none.
        ShadowAlertDialog.reset();
        // Delivers RESULT_CANCELED with no data for request code 2030, as if the user backed out
        // of the flow.
        activity.onActivityResult(2030, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aRefusedImmediateUpdateOffersTheStoreOrQuits() {
        MainActivity activity = StandIn.launch().get();
        ErrorsTest.post(new AppError(AppError.Type.UpdateRequired));
        // A flexible update the user refuses raises no dialog.
        assertNull(refuse(activity, true));

        // A refused immediate update asks for the update; its positive button opens the store's
        // page for this package and keeps the activity open.
        AlertDialog dialog = refuse(activity, false);
        assertEquals("A new version is required. Please update the app.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertFalse(activity.isFinishing());

        // Each refuse call uses a fresh fake and a fresh cancellation, so this dialog is a new
        // one; its negative button finishes the activity.
        refuse(activity, false).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}

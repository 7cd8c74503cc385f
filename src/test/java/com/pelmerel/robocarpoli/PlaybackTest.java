/*
 * Covers playback in the video sheet. It checks resuming a cached episode at its saved position,
 * fullscreen by button and by double tap, seeking by double taps on either side, counting a
 * finished play toward a review request, auto-play through a season's downloads, and deleting
 * downloads during playback. DownloadTest supplies start, download, sheet, idle and the other
 * helpers, and its finish runs after every test. The helpers here advance the main looper in 50 ms
 * steps, report a surface size to the player view, and send a double tap at a given x.
 */
package com.pelmerel.robocarpoli;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.pelmerel.roilab.assets.PlayList;
import com.pelmerel.roilab.assets.Played;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @BeforeClass
    public static void server() {
        StandIn.start();
    }

    @After
    public void tearDown() {
        DownloadTest.finish();
    }

    private static PlayerView playerView(VideoDetailsFragment sheet) {
        return sheet.requireDialog().findViewById(R.id.videoPlayerView);
    }

    /** Lets the player run for the given time (its threads follow the main looper's clock). */
    private static Player play(VideoDetailsFragment sheet, long ms) {
        // Each loop idles 50 ms, so 1000 ms becomes 20 steps. A value that is not a multiple of 50
        // rounds up: 120 takes 3 steps, which is 150 ms.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return playerView(sheet).getPlayer();
    }

    /** The surface size the system reports once the video surface is laid out. */
    private static void surface(VideoDetailsFragment sheet, int width) {
        SurfaceView view = (SurfaceView) playerView(sheet).getVideoSurfaceView();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            // Every registered callback gets surfaceChanged with the given width and half of it as
            // the height; for example, 1200 gives 1200 by 600.
            callback.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, width, width / 2);
        }
        DownloadTest.idle();
    }

    private static void doubleTap(View view, float x) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            // Integer division makes i / 2 * 100 equal 0, 0, 100 and 100, so the two taps have
            // down times t and t+100. Their events fall at t, t+50, t+100 and t+150, all at the
            // given x and at y 20.
            view.dispatchTouchEvent(MotionEvent.obtain(t + i / 2 * 100, t + i * 50, actions[i], x, 20, 0));
        }
        DownloadTest.idle();
    }

    @Test
    public void playsFromTheCacheAndResumesAtItsSavedPosition() {
        MainActivity activity = DownloadTest.start().get();
        VideoDetailsFragment sheet = DownloadTest.download(activity, "season1_ep01", "en");
        // After one second the player is running; dismissing the sheet then stores the position
        // under "season1_ep01:en", which should be past 800 ms.
        assertTrue(play(sheet, 1000).isPlaying());
        sheet.dismiss();
        DownloadTest.idle();
        long saved = Played.Companion.getInstance().get("season1_ep01:en").getPlayedTime();
        assertTrue(saved > 800);

        sheet = DownloadTest.sheet(activity, "season1_ep01", "en");
        Player player = play(sheet, 100);
        // The player's thread seeks on its own time; the clock stands still while it is waited for.
        for (int i = 0; i < 100 && player.getCurrentPosition() < saved; i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            DownloadTest.idle();
        }
        assertTrue(player.getCurrentPosition() >= saved);
    }

    @Test
    public void goesFullscreenAndSeeksByDoubleTapsAndTheEndCountsThePlayAndAsksForAReview() {
        MainActivity activity = DownloadTest.start().get();
        // Starting the count at 3 means that the end of this play brings it to 4, the point at
        // which the review request is expected below.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("playback_count", 3).commit();
        VideoDetailsFragment sheet = DownloadTest.download(activity, "season1_ep01", "en");
        PlayerView view = playerView(sheet);
        View frame = sheet.requireDialog().findViewById(R.id.videoFrameLayout);
        Player player = play(sheet, 1000);
        view.findViewById(R.id.exo_fullscreen).performClick();
        // Fullscreen moves the player view out of its frame and asks for sensor landscape; the
        // second click puts the view back and asks for user orientation again.
        assertNotSame(frame, view.getParent());
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        view.findViewById(R.id.exo_fullscreen).performClick();
        DownloadTest.idle();
        assertSame(frame, view.getParent());
        assertEquals(SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());

        // With landscape_on_fullscreen off, a double tap in the middle of the 1200-wide surface
        // enters fullscreen but leaves the orientation at USER.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("landscape_on_fullscreen", false).commit();
        surface(sheet, 1200);
        doubleTap(view, 600);
        assertNotSame(frame, view.getParent());
        assertEquals(SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
        // A double tap near the left edge seeks back from about 1 s to under 500 ms; the one at
        // 1100, near the right edge, seeks forward to the end.
        doubleTap(view, 100);
        assertTrue(player.getCurrentPosition() < 500);
        doubleTap(view, 1100);
        play(sheet, 200);
        // Reaching the end raises playback_count by one, from 3 to 4.
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(activity).getLong("playback_count", 0));
        // The Play Store can't be had here: Play's review library logs the request it could not send.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("requestInAppReview")));
    }

    @Test
    public void bingeWatchingPlaysTheSeasonsDownloadsInOrderAndSurvivesRecreation() {
        ActivityController<MainActivity> controller = DownloadTest.start();
        DownloadTest.download(controller.get(), "season1_ep01", "en");
        VideoDetailsFragment sheet = DownloadTest.download(controller.get(), "season1_ep02", "en");
        // Reopens the sheet on episode 1, so auto-play starts from the first of the two downloads.
        DownloadTest.sheet(controller.get(), "season1_ep01", "en");
        sheet.requireDialog().findViewById(R.id.toggleAutoPlayButton).performClick();
        assertEquals("season1_ep01", PlayList.getCurrentVideo());
        // Next and previous move between the season's downloads in order.
        sheet.requireDialog().findViewById(R.id.playNext).performClick();
        assertEquals("season1_ep02", sheet.getVideoKey());
        sheet.requireDialog().findViewById(R.id.playPrev).performClick();
        assertEquals("season1_ep01", sheet.getVideoKey());
        // 2.5 s lets episode 1 end, and auto-play then moves the sheet on to episode 2.
        play(sheet, 2500);
        assertEquals("season1_ep02", sheet.getVideoKey());

        // Saves the state, empties PlayList and relaunches from the saved bundle; finding episode
        // 2 as the current video shows that the playlist comes back from that state.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        PlayList.clear();
        DownloadTest.relaunch(null, state);
        assertEquals("season1_ep02", PlayList.getCurrentVideo());
    }

    @Test
    public void deletingDownloadsWhilePlayingKeepsTheSheetOnItsVideo() {
        MainActivity activity = DownloadTest.start().get();
        DownloadTest.download(activity, "season1_ep02", "en");
        VideoDetailsFragment sheet = DownloadTest.download(activity, "season1_ep01", "en");
        sheet.requireDialog().findViewById(R.id.toggleAutoPlayButton).performClick();
        View next = sheet.requireDialog().findViewById(R.id.playNext);
        // With auto-play on and episode 2 downloaded, the next button is visible.
        assertEquals(View.VISIBLE, next.getVisibility());
        // Another episode of the playing season goes: this one plays on, with none after it.
        PoliApp.Companion.getInstance().deleteDownload("season1_ep02:en");
        DownloadTest.runServices();
        DownloadTest.await(() -> DownloadTest.state("season1_ep02:en") == -1);
        assertNotNull(playerView(sheet).getPlayer());
        assertEquals(View.GONE, next.getVisibility());
        // Its own download goes: the sheet stays on it and offers the download again.
        PoliApp.Companion.getInstance().deleteDownload("season1_ep01:en");
        DownloadTest.runServices();
        DownloadTest.await(() -> DownloadTest.state("season1_ep01:en") == -1);
        assertEquals("season1_ep01:en", sheet.getDownloadKey());
        assertEquals("Free episode", SeasonSheetTest.text(sheet.requireDialog(), R.id.videoInfoText));
    }
}

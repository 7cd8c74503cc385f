package com.pelmerel.robocarpoli;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.pelmerel.standin.StandInServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part for tests: one stand-in server per JVM, and the app's settings (the system
 * properties api_server and notice_server) pointing at it before the app starts.
 */
public final class StandIn {
    private static final List<ActivityController<?>> started = new ArrayList<>();

    private StandIn() {
    }

    public static synchronized String start() {
        if (System.getProperty("api_server") == null) {
            try {
                String base = StandInServer.start(0).baseUrl();
                System.setProperty("api_server", base);
                System.setProperty("notice_server", base);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return System.getProperty("api_server");
    }

    /** Starts MainActivity as the launcher does, with Firebase started as its provider would. */
    public static ActivityController<MainActivity> launch() {
        return launch(null);
    }

    /** Starts MainActivity for the intent, as the host does for a link, a notification or another app. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        }
        return track(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    /** Keeps an activity a test started, so that reset ends it. */
    public static <T extends ActivityController<?>> T track(T controller) {
        started.add(controller);
        return controller;
    }

    /**
     * Clears what outlives a test in this JVM: the activities it started (so no screen of it still
     * listens in the next test), Firebase's and Glide's singletons.
     */
    public static void reset() {
        for (ActivityController<?> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        started.clear();
        FirebaseApp.clearInstancesForTest();
        Glide.tearDown();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds of real time. */
    public static void await(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

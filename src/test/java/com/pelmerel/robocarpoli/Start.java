/*
 * Launches the app once under Robolectric and reports what it shows, with control running from the
 * class-level server start into a single long test method. That method loops until both cached
 * resource files exist and have stayed present for a while, creating any services the app asked
 * for along the way. It then gathers the activity window and every dialog still showing as drawing
 * roots. Each root's visible text is printed and drawn into one bitmap, which is written out as a
 * PNG.
 */
package com.pelmerel.robocarpoli;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): the host's part under Robolectric. It starts the stand-in server and
 * points the app's settings at it, runs FirebaseInitProvider, launches MainActivity, runs the main
 * looper and the services the app starts until the content has loaded, then prints the visible
 * screen's text and saves a screenshot to target/start.png. Not a test: surefire runs it only when
 * named (-Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @BeforeClass
    public static void server() {
        // StandIn.start only starts a server when api_server is unset, so the printed base URL is
        // the one the app will use.
        System.out.println("stand-in server: " + StandIn.start());
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Creates FirebaseInitProvider under the package name plus ".firebaseinitprovider", so
        // Firebase is initialised before MainActivity is built.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        // setup() takes the activity through create, start, postCreate, resume and making it
        // visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File seasons = new File(app.getFilesDir(), "resources/seasons.json");
        File videos = new File(app.getFilesDir(), "resources/videos.json");
        // The wall-clock deadline caps the whole wait at twenty seconds, even if the files never
        // appear.
        long end = System.currentTimeMillis() + 20000;
        // The loop ends once both files have been seen on 20 passes in a row, and any pass missing
        // either file resets the count to 0. For example, if the files appear on pass 5 and stay,
        // the count reaches 20 on pass 24.
        for (int settled = 0; settled < 20 && System.currentTimeMillis() < end; ) {
            settled = seasons.exists() && videos.exists() ? settled + 1 : 0;
            StandIn.await(() -> true);
            Intent service;
            // Robolectric only queues startService intents. Each queued intent is popped and
            // turned into a real service here, so services started during startCommand are drained
            // by the same loop.
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                // The class comes from the intent's component, so only explicit intents can be
                // handled; an implicit one has a null component.
                Class<?> cls = Class.forName(service.getComponent().getClassName());
                Robolectric.buildService(cls.asSubclass(android.app.Service.class), service).create().startCommand(0, 1);
            }
            // The real sleep gives other threads wall-clock time between passes.
            Thread.sleep(50);
        }
        System.out.println("content from the server: " + (seasons.exists() && videos.exists()));

        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        // Dialogs draw in their own windows, so their decor views are collected separately;
        // getShownDialogs can still list dismissed ones, hence the isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        // The bitmap takes the activity window's size, and dialogs are drawn over it in the order
        // they were collected.
        View top = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots) {
            System.out.println("---- " + root.getContext().getClass().getSimpleName() + " window ----");
            printText(root);
            root.draw(canvas);
        }
        // The path is relative to the working directory, and target must already exist or
        // FileOutputStream throws.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void printText(View view) {
        // A view that isn't VISIBLE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews, so their labels print too; getGlobalVisibleRect drops text that
        // lies entirely off screen.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new android.graphics.Rect())) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}

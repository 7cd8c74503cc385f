/*
 * Converts between dp and pixels using the application's display density, picks a card column
 * count from the window width and reports whether the device is interactive. The static methods
 * forward to the companion instance.
 */
package com.pelmerel.roilab.assets;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.os.PowerManager;
import android.util.DisplayMetrics;

import androidx.fragment.app.FragmentActivity;

import com.pelmerel.robocarpoli.PoliApp;

public final class DisplayUtils {

    public static final int preferredCellWidth = 420;
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

    public static int dpToPx(int dp) {
        return Companion.dpToPx(dp);
    }

    public static boolean getScreenUnlocked() {
        return Companion.getScreenUnlocked();
    }

    public static final class Companion {

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }

        public final int getCardColumns(FragmentActivity activity) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Divides the width in dp by the 420 dp cell width, rounds to the nearest integer and
            // never returns less than 1. Example: 1080 px at density 2.625 is about 411 dp, or
            // 0.98 columns, so 1; 1600 px at density 2 is 800 dp, or 1.9 columns, so 2.
            return Math.max((int) Math.rint(displayMetrics.widthPixels / displayMetrics.density / ((float) 420)), 1);
        }

        public final int dpToPx(int dp) {
            // The cast truncates toward zero, so 10 dp at density 2.625 is 26.25 px and returns
            // 26.
            return (int) (((float) dp) * PoliApp.Companion.getInstance().getApplicationContext().getResources().getDisplayMetrics().density);
        }

        public final float pxToDp(int px) {
            return ((float) px) / PoliApp.Companion.getInstance().getApplicationContext().getResources().getDisplayMetrics().density;
        }

        public final boolean getScreenUnlocked() {
            // Returns false when the power service is not a PowerManager; otherwise it returns
            // PowerManager.isInteractive.
            Object systemService = PoliApp.Companion.getInstance().getApplicationContext().getSystemService("power");
            PowerManager powerManager = systemService instanceof PowerManager ? (PowerManager) systemService : null;
            if (powerManager != null) {
                return powerManager.isInteractive();
            }
            return false;
        }
    }
}

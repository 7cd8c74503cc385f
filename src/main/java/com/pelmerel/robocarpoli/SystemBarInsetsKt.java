/*
 * On API 35 and above, pads the activity's content view by the system bar and display cutout
 * insets, so its content sits inside them.
 */
package com.pelmerel.robocarpoli;

import androidx.core.graphics.Insets;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import java.util.WeakHashMap;

public final class SystemBarInsetsKt {

    public static WindowInsetsCompat applyInsets(View view, WindowInsetsCompat insets) {
        // pad the view by the insets of type mask 135 and consume them
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);

        // Returning CONSUMED means the content view's children receive no insets.
        return WindowInsetsCompat.CONSUMED;
    }

    public static final void applySystemBarInsets(Activity activity) {
        if (Build.VERSION.SDK_INT < 35) {
            return;
        }

        View view = activity.findViewById(android.R.id.content);

        ViewCompat.setOnApplyWindowInsetsListener(view, SystemBarInsetsKt::applyInsets);

        // Requests a fresh insets pass, so the listener runs now rather than at the next insets
        // change.
        ViewCompat.requestApplyInsets(view);
    }
}

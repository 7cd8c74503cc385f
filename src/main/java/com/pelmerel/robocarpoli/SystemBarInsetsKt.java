package com.pelmerel.robocarpoli;

import D.c_2;

import L.L_2;
import L.N_2;
import L.a0_2;
import L.x0;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import java.util.WeakHashMap;

public final class SystemBarInsetsKt {

    /**
     * Replaces the view's padding with the inset sizes, so any padding set in the layout is lost.
     */
    public static x0 applyInsets(View view, x0 insets) {
        // pad the view by the insets of type mask 135 and consume them
        c_2 systemBars = insets.a.f(135);

        view.setPadding(systemBars.a, systemBars.b, systemBars.c, systemBars.d);

        return x0.b;
    }

    public static final void applySystemBarInsets(Activity activity) {
        // Below API level 35 the content view keeps its padding and gets no inset listener.
        if (Build.VERSION.SDK_INT < 35) {
            return;
        }

        View view = activity.findViewById(android.R.id.content);

        WeakHashMap weakHashMap = a0_2.a;
        N_2.u(view, SystemBarInsetsKt::applyInsets);

        L_2.c(view);
    }
}
